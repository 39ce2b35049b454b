package com.talnotia.skazka.android.component;

public final class R {
    private R() {
    }
}
