package com.melvenex.hotspot;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_pro = 2131034118;
    public static int remotetech_logo = 2131034132;
  }
}
