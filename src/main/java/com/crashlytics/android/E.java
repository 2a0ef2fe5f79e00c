package com.crashlytics.android;

final class E
  implements Runnable
{
  private v a;

  E(v controller)
  {
    this.a = controller;
  }

  @Override
  public final void run()
  {
    // Passes f.a through v's accessor and hands the result back to the same controller.
    this.a.a(v.access$5800(this.a, f.a));
  }
}
