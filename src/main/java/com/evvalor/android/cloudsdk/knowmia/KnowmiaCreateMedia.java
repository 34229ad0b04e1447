/*
 * Request body for creating media, which Jackson serializes field by field; fields left unset go
 * out as empty strings, and privacy goes out as "Listed".
 */
package com.evvalor.android.cloudsdk.knowmia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KnowmiaCreateMedia
{
    public String description = "";
    public String title = "";
    public String parentFolderHash = "";
    public String privacy = "Listed";
    public String mediaFileId = "";
}
