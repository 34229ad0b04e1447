package com.evvalor.cloudsdk.storage.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;

/**
 * Upload is the storage model for the state, chunk size, and local
 * path on an upload.
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Upload implements Cloneable {
  /**
   * The current version of the class.  This is serialized so that after upgrades
   * the existing data will still be able to be used.
   */
  private static final int VERSION = 4;

  public static final int NO_UPLOAD_ID_ASSIGNED = -1;
  /**
   * The upload is in progress.
   */
  public static final int STATUS_IN_PROGRESS = 0;
  /**
   * The final state of the upload being an error state so upload can resume
   */
  public static final int STATUS_FAILED = 1;
  /**
   * The upload has not been started yet.
   */
  public static final int STATUS_NOT_STARTED = 2;
  /**
   * The final state of the upload being an final state and completed.
   */
  public static final int STATUS_COMPLETED = 3;

  /**
   * The version of the object
   */
  public int _version = VERSION;

  /**
   * The key identifier for the upload
   */
  public int _id = NO_UPLOAD_ID_ASSIGNED;

  /**
   * The Guid attached to the item in the cloud.
   */
  public String guid = "";

  /**
   * The path of the file to upload
   */
  public String localPath = null;

  /**
   * The chunk size to use for this particular upload.
   */
  public int chunkSize = 0;

  /**
   * The url of the final uploaded product, either image, video or output.
   */
  public String tinyUrl = "";

  /**
   * The status of the upload.  Looking for uploads that haven't started the 
   * upload chain would be status == STATUS_NOT_STARTED.
   */
  public int status = STATUS_NOT_STARTED;

  /**
   * The upload metadata. Created from the server, and used to track state of
   * the upload on the server. Unique to a client, guid, and localpath. 
   */
  public String uploadMetadata = "";

  /**
   * Tracks the number of times that this upload has been retried. It is
   * expected that a client will abandon their retry strategy after some number.
   */
  public int retryCount = 0;

  /**
   * For customer debugging and to allow uploaded resources to be distinct
   */
  public String displayName;

  public String hash;

  public Upload() {}


  /**
   * Creates a copy of the object.
   * @return Returns the copy.
   */
  @Override
  public Upload clone() {
    // Every field must be copied here. A field left out is reset to its default in the copies
    // handed to listeners.
    Upload other = new Upload();
    other._version = _version;
    other._id = _id;
    other.guid = guid;
    other.localPath = localPath;
    other.displayName = displayName;
    other.chunkSize = chunkSize;
    other.tinyUrl = tinyUrl;
    other.status = status;
    other.uploadMetadata = uploadMetadata;
    other.retryCount = retryCount;
    other.hash = hash;
    return other;
  }

  /**
   * Serializes the object using Jackson
   * @return Returns the serialized JSON string.
   */
  public String serialize() {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(this);
    } catch (IOException e) {
      // This should never be thrown since we are using our own data
      e.printStackTrace();
    }
    // Returns null when serialization fails, after the stack trace is printed.
    return null;
  }

  /**
   * Create an Upload from the JSON string.
   * @param json The json of the Upload serialized object.
   * @return Returns an deserialized Upgraded instance of Upload.
   * @throws IOException
   */
  public static Upload deserialize(String json) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    // The tree is parsed separately to reach old field names the class no longer has.
    // ignoreUnknown lets readValue skip those names.
    JsonNode rootNode = mapper.readTree(mapper.getFactory().createParser(json));
    Upload u = mapper.readValue(json, Upload.class);
    // The steps are cumulative and run in order, so a version 1 record passes through all three.
    // Raising VERSION needs a matching step here.
    int version = rootNode.get("_version").asInt();
    if (version < 2) {
      upgradeVersion1to2(rootNode, u);
    }
    if (version < 3) {
      upgradeVersion2to3(rootNode, u);
    }
    if (version < 4) {
      upgradeVersion3to4(u);
    }
    // Now the data is a newer version.
    u._version = VERSION;
    return u;
  }

  @Override
  public int hashCode() {
    // Identity is _id alone, so every upload still holding NO_UPLOAD_ID_ASSIGNED equals every
    // other one.
    return _id;
  }

  @Override
  public boolean equals(Object o) {
    return (o instanceof Upload && _id == ((Upload) o)._id);
  }

  private static void upgradeVersion2to3(JsonNode rootNode, Upload u) {
    // This was migrated to a new value. It maps directly so just grab the value.
    u.uploadMetadata = rootNode.get("postUploadMetadata").asText();
  }

  private static void upgradeVersion1to2(JsonNode rootNode, Upload u) throws IOException {
    // Use the completed value to choose the state field.
    if (Boolean.valueOf(rootNode.get("completed").asBoolean())) {
      u.status = STATUS_COMPLETED;
    } else {
      u.status = STATUS_FAILED;
    }
  }

  private static void upgradeVersion3to4(Upload u) throws IOException {
    // The hash is the last path segment, so "a/b/XyZ" gives "XyZ". split drops trailing empty
    // strings, so "a/b/" gives "b".
    if (!Strings.isNullOrEmpty(u.tinyUrl)) {
      String[] parts = u.tinyUrl.split("/");
      u.hash = parts[parts.length - 1];
    }
  }
}
