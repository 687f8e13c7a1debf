package com.g5e;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Benchmark scores by device name, read from the app's asset benchmark.txt (lines "device=score").
 */
public class KDBenchmark
{
    static final String ASSET = "benchmark.txt";

    /** The name of this device. */
    public static String SELF = Build.DEVICE;

    private final Map<String, Integer> m_Scores = new HashMap<String, Integer>();

    public KDBenchmark()
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(KDUtils.s_Context.getAssets().open(ASSET), "UTF-8"));
            try
            {
                for(String line; (line = reader.readLine()) != null; )
                {
                    int split = line.indexOf('=');
                    if(split > 0)
                        m_Scores.put(line.substring(0, split).trim(), Integer.valueOf(line.substring(split + 1).trim()));
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /** The device's score, or null for a device that is not listed. */
    public Integer get(String device)
    {
        return m_Scores.get(device);
    }
}
