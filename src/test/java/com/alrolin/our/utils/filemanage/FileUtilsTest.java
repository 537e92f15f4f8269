package com.alrolin.our.utils.filemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alrolin.our.AppHost;
import com.alrolin.our.Global;

import org.junit.Test;

import java.io.IOException;

public class FileUtilsTest extends AppHost {

    private boolean isLastVersion(String app, String downloaded) throws IOException {
        Global.strAppVersion = app;
        writeExternalFile(Global.getVersionAddress, downloaded);
        FileUtils.readVersionInfoFromFile();
        return Global.isLastVersion;
    }

    @Test
    public void versionsCompareNumberByDottedNumber() throws IOException {
        assertEquals(false, isLastVersion("1.0.0.0", "1.0.1.0\n"));
        assertEquals(true, isLastVersion("1.0.1.0", "1.0.0.9"));
        assertEquals(true, isLastVersion("1.0.0.10", "1.0.0.9"));
        assertEquals(false, isLastVersion("1.0.0.9", "1.0.0.10"));
        assertEquals(true, isLastVersion("1.0.0.0", "1.0"));
        assertEquals(false, isLastVersion("1.0", "1.0.0.1"));
    }

    @Test
    public void missingFilesThrowAndLeaveTheStateAsItWas() {
        Global.isLastVersion = false;
        assertThrows(IOException.class, FileUtils::readVersionInfoFromFile);
        assertEquals(false, Global.isLastVersion);
        assertThrows(IOException.class, () -> FileUtils.changeRmoteNumberFromFile("127.0.0.1 1194"));
        assertEquals("", FileUtils.readConnectionFromFile(app));
    }
}
