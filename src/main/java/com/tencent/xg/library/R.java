package com.tencent.xg.library;

public final class R {
}
