package com.dalvinia.filing;

public interface IFilePath extends java.io.Serializable {}
