package com.selnolia.reference.appservices.synchserver;

import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out the IDs of offline client machines. The last ID given is kept in
 * WEB-INF/data/synchmaster/clientid.seq, so IDs stay unique across restarts; the first one is the
 * current time in milliseconds.
 */
public class UniqueClientIDGenerator
{
    private static final Logger log = LogManager.getLogger(UniqueClientIDGenerator.class);

    private static final String SEQUENCE_FILE = "WEB-INF/data/synchmaster/clientid.seq";

    public static synchronized Long generateUniqueClientIDForOffline() throws IOException
    {
        File f = new File(LegacyFileUtils.adjustFileName(SEQUENCE_FILE, true, false, false));
        long last = 0;
        if (f.exists())
        {
            try
            {
                last = Long.parseLong(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
            }
            catch (NumberFormatException e)
            {
                log.warn("unreadable client ID sequence in " + f + "; starting again from the time");
            }
        }
        long next = Math.max(last + 1, System.currentTimeMillis());
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Long.toString(next).getBytes(StandardCharsets.UTF_8));
        return new Long(next);
    }
}
