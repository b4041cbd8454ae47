/*
 * Stand-in for the game's process crashing (a JVM of its own): it writes its login as
 * GameDumps.identity would, loads nev_game_crash, readies its thread, gives or withholds consent,
 * arms a site file as GameDumps.gameReady would, then crashes on a write to address 0.
 * Usage: CrashingGame DIR LOGIN VERSION CONSENT
 */
package com.welvifen.ru;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public final class CrashingGame {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        String stem = System.currentTimeMillis() + "_" + ProcessHandle.current().pid() + "_" + args[2];
        Files.writeString(new File(dir, stem + ".who").toPath(), args[1]);
        System.loadLibrary("nev_game_crash");
        GameDumps.prepareThread();
        GameDumps.allow(Boolean.parseBoolean(args[3]));
        System.out.println("ARMED " + GameDumps.arm(new File(dir, stem + ".site").getAbsolutePath()));
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
        unsafe.putAddress(0L, 0L);
    }
}
