// Stand-in for Facebook SDK 3.x SessionLoginBehavior (the app builds without the SDK); the stand-in login ignores it.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO
}
