package com.evvalor.java.cloudsdk;

public final class R {
  private R() {
  }
}
