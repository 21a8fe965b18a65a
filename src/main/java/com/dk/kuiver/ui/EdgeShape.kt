package com.dk.kuiver.ui

/**
 * Shape of an edge line.
 */
enum class EdgeShape {
    /**
     * Entry order fixes each ordinal; reordering changes ordinal-based values.
     */
    AUTO,
    STRAIGHT,
    CURVED,
    ORTHOGONAL,
    RIGHT_ANGLE,
}
