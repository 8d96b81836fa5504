package com.dalvinia.util.parsing.html;

public interface ElementVisitor<T> {}
