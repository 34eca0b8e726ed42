/*
 * An enum with the two states Idle and Working.
 */
package com.elvetia.attendance.util;

public enum FaceState {
    Idle, Working
}
