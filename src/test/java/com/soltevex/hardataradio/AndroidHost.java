package com.soltevex.hardataradio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the start and the tests: runs the main looper and hands each intent the
 * app starts a service with to ForegroundService, created anew once it has stopped itself.
 */
class AndroidHost
{
    static ActivityController<MainActivity> activity;
    static ServiceController<ForegroundService> service;
    static String stubURL;
    static final List<String> stubRequests = new CopyOnWriteArrayList<>();

    /** Runs the app until done says so or millis of real time have passed. */
    static void run(long millis, BooleanSupplier done) throws InterruptedException
    {
        // A deadline on the monotonic clock: 10000 ms gives 10,000,000,000 ns.
        long end = System.nanoTime() + millis * 1_000_000;

        while (!done.getAsBoolean() && System.nanoTime() < end)
        {
            // Each pass moves the looper's clock 50 ms, while real time moves only by the 10 ms
            // sleep plus the work, so posted delays run out sooner than they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

            // Drains every service start queued since the last pass, oldest first.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            {
                // The same instance takes further commands until it stops itself, and only then is
                // a new one created.
                if (service == null || shadowOf(service.get()).isStoppedBySelf())
                    service = Robolectric.buildService(ForegroundService.class, intent).create();

                service.withIntent(intent).startCommand(0, 1);

                // As Android does, a service that has stopped itself is destroyed.
                if (shadowOf(service.get()).isStoppedBySelf())
                    service.destroy();
            }
            // Gives threads off the looper real time to finish and post back.
            Thread.sleep(10);
        }
    }

    /** One of MainActivity's private static fields. */
    private static Field field(String name) throws NoSuchFieldException
    {
        Field field = MainActivity.class.getDeclaredField(name);
        // The fields are private; being static, they are read and set with a null target.
        field.setAccessible(true);
        return field;
    }

    static boolean isPlaying()
    {
        try
        {
            return field("isPlaying").getBoolean(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static boolean requested(String line)
    {
        return stubRequests.contains(line);
    }

    /** Gives the app the static state of a fresh process, its station list at the stand-in's path. */
    static void reset(String path) throws Exception
    {
        // Static fields outlive a test, so all three are set back: firstCreate true, the other two
        // false.
        for (String name : new String[] {"firstCreate", "isPlaying", "resumeAfterBreak"})
            field(name).setBoolean(null, name.equals("firstCreate"));
        // The next started service is then built anew.
        service = null;
        // Keeps requested() to this test's requests.
        stubRequests.clear();
        Settings.stationDataURL = stub(path);
    }

    /** Starts MainActivity in a fresh process and runs it until the station list's answer has come back. */
    static MainActivity launch(String path) throws Exception
    {
        reset(path);

        // The bundled station is taken before the rest of the start, during which the answer can come.
        activity = Robolectric.buildActivity(MainActivity.class).create();
        Station bundled = MainActivity.currentStation;
        activity.start().postCreate(null).resume().visible().topActivityResumed(true);
        // Ends when the served station has replaced the bundled one, or when the server has
        // answered this path with 404.
        run(10000, () -> MainActivity.currentStation != bundled || requested("GET " + path + " 404"));
        // Always runs the full 300 ms, so that what follows the answer, such as the start of play,
        // gets done.
        run(300, () -> false);
        return activity.get();
    }

    /** The URL of path on the station server stand-in (stubs/StationServer.java), started once for all tests. */
    static String stub(String path) throws Exception
    {
        if (stubURL == null)
        {
            int port;
            // Port 0 lets the system pick a free port, which is closed again so the server can
            // bind it.
            try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }

            // Starts this JVM's own java on the source file; the relative path needs the project
            // root as working directory.
            Process process = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/StationServer.java", "" + port).redirectErrorStream(true).start();
            // Ends the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Blocks until the server's first line, which it prints once listening, so later
            // requests reach it.
            System.out.println(output.readLine());
            // Each later line is "METHOD path status", which requested() matches whole.
            new Thread(() -> output.lines().forEach(stubRequests::add)).start();
            stubURL = "http://127.0.0.1:" + port;
        }
        return stubURL + path;
    }
}
