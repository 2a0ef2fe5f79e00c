package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.aX;

final class m
  implements aU
{
  private Crashlytics a;

  m(Crashlytics paramCrashlytics)
  {
    this.a = paramCrashlytics;
  }

  @Override
  public final Object a(aX arg)
  {
    Activity localActivity = com.crashlytics.android.internal.v.a().e();
    boolean bool = true;
    // Defaults to true; the call into Crashlytics happens only with a live, unfinished foreground
    // activity and j() true.
    if ((localActivity != null) && (!localActivity.isFinishing()) && (this.a.j()))
      bool = Crashlytics.access$5700(this.a, localActivity, arg.c);
    return Boolean.valueOf(bool);
  }
}
