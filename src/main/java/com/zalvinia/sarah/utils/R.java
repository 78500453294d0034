package com.zalvinia.sarah.utils;

public final class R {
}
