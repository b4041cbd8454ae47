/* Stand-in for the game engine, libmain.so: a tiny shared library whose build number tells the
 * sample client's engine (build 1, the accepted source) from the pinned restore (build 2). */
int engine_build(void) {
    return ENGINE_BUILD;
}
