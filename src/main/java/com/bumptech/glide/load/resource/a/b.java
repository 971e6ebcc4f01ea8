package com.bumptech.glide.load.resource.a;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class b implements Resource<byte[]> {
  private final byte[] a;

  public b(byte[] bytes) {
    this.a = Preconditions.checkNotNull(bytes);
  }

  public byte[] a() {
    return a;
  }

  @Override
  public Class<byte[]> getResourceClass() {
    return byte[].class;
  }

  @Override
  public byte[] get() {
    return a();
  }

  @Override
  public int getSize() {
    return a.length;
  }

  @Override public void recycle() { }
}
