/* Stand-in for MPAndroidChart's YAxis: the value axes of a chart (not drawn here). */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
