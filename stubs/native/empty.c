/* Empty source of the engine stand-in's native libraries: the engine is pure Java in stubs/java. */
