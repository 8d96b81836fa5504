package com.dalvinia.filing;

public interface SimpleFilePath extends IFilePath {}
