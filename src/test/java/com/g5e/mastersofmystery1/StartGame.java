/*
 * Starts MainActivity under Robolectric and prints the engine calls and the resulting screen as
 * text. The first printout holds every call up to resume. Then the view tree is printed
 * depth-first. Finally, pause, stop and destroy are printed apart, using a mark taken before
 * teardown.
 */
package com.g5e.mastersofmystery1;

import android.view.View;
import android.view.ViewGroup;

import libmain.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android would and prints what the engine stand-in received and what is on
 * screen. Run by README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("== The engine received, through resume:");
        print(Engine.calls());
        System.out.println("== On screen:");
        print(game.get().getWindow().getDecorView(), "");
        // Marks the end of the start-up calls so that the teardown printout holds only the new
        // ones.
        int seen = Engine.calls().size();
        game.pause().stop().destroy();
        System.out.println("== Pause, stop and destroy reached the engine as:");
        print(Engine.calls().subList(seen, Engine.calls().size()));
    }

    private static void print(Iterable<String> calls) {
        for (String call : calls) {
            System.out.println("  " + call);
        }
    }

    private static void print(View view, String indent) {
        // Only ids whose top byte is 0x7f, the app's own resource range, are named; for example
        // 0x7f0a0012 >>> 24 gives 0x7f. Framework and unset ids (0 or -1) print no name.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? " id/" + view.getResources().getResourceEntryName(view.getId()) : "";
        // isShown is false when this view or any ancestor is not visible, so a hidden parent marks
        // its whole subtree.
        System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight()
                + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                // Each level down indents two more spaces.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
