package com.dalvinia.util.modification_listeners;

public interface Selector<S,V> {}
