package com.taptap.sdk.moment.api;

public final class R {
  private R() {
  }
}
