package com.dalvinia.util.parsing.html;

public class InputType {}
