package com.dorvevio.plugin;

public final class R { private R() {} }
