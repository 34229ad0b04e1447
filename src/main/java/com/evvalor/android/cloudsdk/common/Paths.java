/*
 * Joins path segments with one slash at each join, e.g. combine("a/", "/b", "c") gives "a/b/c";
 * with no segments, basePath comes back unchanged.
 */
package com.evvalor.android.cloudsdk.common;

public class Paths
{
    public static String combine(String basePath, String... paths)
    {
        String resultPath = basePath;

        for (String path : paths)
        {
            // Only one slash is trimmed on each side, so "a//" plus "b" gives "a//b".
            if (resultPath.endsWith("/"))
            {
                resultPath = resultPath.substring(0, resultPath.length() - 1);
            }
            if (path.startsWith("/"))
            {
                path = path.substring(1, path.length());
            }
            resultPath += "/" + path;
        }

        return resultPath;
    }
}
