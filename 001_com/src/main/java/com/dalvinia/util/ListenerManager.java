package com.dalvinia.util;

public interface ListenerManager<L> {}
