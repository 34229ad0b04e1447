package com.evvalor.apps.fuse.hosts;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvalor.utilities.XLog;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Network address of a host: IP and port as strings, plus either a host id (database rows) or a QR
 * code id (scanned codes). Either id may be null.
 */
public class Location implements Parcelable
{
   public final String hostId;
   public final String ip;
   public final String codeId; // Identifier for QR Code
   public final String port;

   private static final String SEND_URL = "http://%s:%s/tsc/v1/files";

   //TODO - Maybe we should move this code into an abstract class and define tokens
   //version, IP, port, ID from the interface
   //Unless we had very different requirements for checking the QR codes
   //Than the current implementation, this is probably over kill
   private static final Integer CURRENT_QR_VERSION = 1;

   /**
    * Reads the cursor's current row, so the cursor must already be positioned on a row that has
    * these four columns.
    */
   public Location(Cursor c)
   {
      hostId = c.getString(c.getColumnIndex("host_id"));
      ip = c.getString(c.getColumnIndex("ip"));
      port = c.getString(c.getColumnIndex("port"));
      codeId = c.getString(c.getColumnIndex("qr_code_id"));
   }

   public static Location parse(String qrString)
   {
      try
      {
         //What happens if there is a ip like, "www.:cats.com" hmmm
         StringTokenizer tokens = new StringTokenizer(qrString, ":");
         if (tokens.countTokens() == 4)
         {
            String version = tokens.nextToken();
            if (version.equals(CURRENT_QR_VERSION.toString()))
            {
               String ip = tokens.nextToken();
               String port = tokens.nextToken();
               return new Location(ip, port, null, tokens.nextToken());
            }
         }
      }
      catch (NoSuchElementException e)
      {
         XLog.x(Location.class, "Scanned a bad QR string '%s'", qrString);
      }
      return null;
   }

   public Location(String ip, String port, String hostId, String codeId)
   {
      this.ip = ip;
      this.port = port;
      this.hostId = hostId;
      this.codeId = codeId;
   }

   /**
    * Reads in the same order writeToParcel writes: ip, port, hostId, codeId.
    */
   private Location(Parcel in)
   {
      ip = in.readString();
      port = in.readString();
      hostId = in.readString();
      codeId = in.readString();
   }

   public String getSendUrl()
   {
      return String.format(SEND_URL, ip, port);
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      // This order must match Location(Parcel).
      out.writeString(ip);
      out.writeString(port);
      out.writeString(hostId);
      out.writeString(codeId);
   }

   public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>()
   {
      @Override
      public Location createFromParcel(Parcel in)
      {
         return new Location(in);
      }

      @Override
      public Location[] newArray(int size)
      {
         return new Location[size];
      }
   };
}
