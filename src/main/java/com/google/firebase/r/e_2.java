package com.google.firebase.r;

/** Heartbeat consumer; the container hands d_2 the set of these. */
public interface e_2 {}
