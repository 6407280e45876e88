package com.rentetor.apozept;

import static com.rentetor.apozept.NewUser.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.acra.ACRA;
import org.acra.config.ConfigUtils;
import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfiguration;
import org.acra.config.HttpSenderConfiguration;
import org.acra.sender.SenderService;
import org.acra.util.StubCreator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashReportReachesTheServer() throws Exception {
        assertTrue(ACRA.isInitialised()); // MainApplication.attachBaseContext calls ACRA.init
        // ACRA keeps its reporter in a static field, bound to the app of the JVM's first test (as Static
        // outlives a test); as in a new process, ACRA.init runs again, now for this test's app:
        Field reporter = ACRA.class.getDeclaredField("errorReporterSingleton");
        reporter.setAccessible(true);
        reporter.set(null, StubCreator.createErrorReporterStub());
        ACRA.init(RuntimeEnvironment.getApplication());
        start();
        // the configuration ACRA.init builds from MainApplication's annotations
        CoreConfiguration config = new CoreConfigurationBuilder(RuntimeEnvironment.getApplication()).build();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.acra_title), ConfigUtils.getPluginConfiguration(config, DialogConfiguration.class).text());
        assertEquals("https://services.example/api/extern/bugReport", ConfigUtils.getPluginConfiguration(config, HttpSenderConfiguration.class).uri());

        String crash = "Testabsturz " + System.nanoTime();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException(crash));
        // ACRA has the report sent by its SenderService (process ":acra" on a phone); the job it scheduled runs it:
        SenderService sender = Robolectric.buildService(SenderService.class).create().get();
        Method work = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(sender, new Intent().putExtra(SenderService.EXTRA_ACRA_CONFIG, config)
                .putExtra(SenderService.EXTRA_ONLY_SEND_SILENT_REPORTS, true).putExtra(SenderService.EXTRA_APPROVE_REPORTS_FIRST, true));

        await(() -> received(crash) != null);
        assertTrue(received(crash).contains("\"userAccountId\":\"" + Static.connectionController.userAccountId + "\""));
    }

    /** The report stubs/server keeps (target/stubserver/bugreports/) that tells of this crash. */
    static String received(String crash) {
        File[] reports = new File("target/stubserver/bugreports").listFiles();
        for (int i = 0; reports != null && i < reports.length; i++) {
            try {
                String report = new String(Files.readAllBytes(reports[i].toPath()), "UTF-8");
                if (report.contains(crash)) {
                    return report;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
