// Stand-in for the kit's mask generator (the real one can't be had): where one component of a
// package lies in ROM, and its size.
package com.sun.javacard.jcasm.mask;

class ComponentLocInfo {
    final int compLocation;
    final int compSize;

    ComponentLocInfo(int compLocation, int compSize) {
        this.compLocation = compLocation;
        this.compSize = compSize;
    }
}
