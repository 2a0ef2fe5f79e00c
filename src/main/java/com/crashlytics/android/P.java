package com.crashlytics.android;

import java.util.Date;

final class P
  implements Runnable
{
  private v d;
  private Date a;
  private Thread b;
  private Throwable c;

  P(v controller, Date paramDate, Thread paramThread, Throwable paramThrowable)
  {
    this.d = controller;
    this.a = paramDate;
    this.b = paramThread;
    this.c = paramThrowable;
  }

  @Override
  public final void run()
  {
    // Skips the hand-off to v once v's m flag is set, so a crash reported after that point is
    // dropped here.
    if (!this.d.m.get())
      v.access$6000(this.d, this.a, this.b, this.c);
  }
}
