/*
 * Serializable carrier for one ad notice. It holds the ids, push type and target URL, the text for
 * the notification and the detail screen, the icon and preview image URLs, display figures kept as
 * strings, and the scheduling flags the service reads. Instances travel between NoticeService and
 * NoticeActivity inside intent extras, so every field has to remain serializable. The fields are
 * package-private, so code in this package can set them directly as well as through the setters.
 */
package com.jb.noticead;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoticeAdData implements Serializable
{
    /**
     * A fixed serialVersionUID keeps instances written into intent extras readable by the same
     * class on the other side.
     */
    private static final long serialVersionUID = 1L;
    String       id;
    String       push_type;
    String       package_name;
    String       push_url;
    String       app_title;
    String       app_content;
    String       notify_title;
    String       notify_content;
    String       app_icon;
    /**
     * Starts empty rather than null, so add and getAppPreviewSize work before any setAppPreview
     * call. setAppPreview may replace it with any list, including null.
     */
    List<String> app_preview = new ArrayList<String>();
     /**
      * size, number, update_time and grade stay raw strings. NoticeActivity converts them through
      * the NoticeUtils format methods only when it displays them.
      */
     String       size;
     String       number;
     String       update_time;
     String       grade;
     /**
      * Delay in milliseconds that the service waits before the next fetch; it also persists this
      * value with setNextTimeNoticead.
      */
     long         nextTime;
     /**
      * When true, the service calls NoticeUtils.addRemoveAdWithLocal on receipt.
      */
     boolean      isInstallRemovePlugin;
     boolean      isEnough;

    public long getNextTime()
    {
        return nextTime;
    }

    public void setNextTime( long nextTime )
    {
        this.nextTime = nextTime;
    }

    public boolean isInstallRemovePlugin()
    {
        return isInstallRemovePlugin;
    }

    public void setInstallRemovePlugin( boolean isInstallRemovePlugin )
    {
        this.isInstallRemovePlugin = isInstallRemovePlugin;
    }

    public boolean isEnough()
    {
        return isEnough;
    }

    public void setEnough( boolean isEnough )
    {
        this.isEnough = isEnough;
    }

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getPushType()
    {
        return push_type;
    }

    public void setPushType( String push_type )
    {
        this.push_type = push_type;
    }

    public String getPackageName()
    {
        return package_name;
    }

    public void setPackageName( String package_name )
    {
        this.package_name = package_name;
    }

    public String getPushUrl()
    {
        return push_url;
    }

    public void setPushUrl( String push_url )
    {
        this.push_url = push_url;
    }

    public String getAppTitle()
    {
        return app_title;
    }

    public void setAppTitle( String app_title )
    {
        this.app_title = app_title;
    }

    public String getAppContent()
    {
        return app_content;
    }

    public void setAppContent( String app_content )
    {
        this.app_content = app_content;
    }

    public String getNotifyTitle()
    {
        return notify_title;
    }

    public void setNotifyTitle( String notify_title )
    {
        this.notify_title = notify_title;
    }

    public String getNotifyContent()
    {
        return notify_content;
    }

    public void setNotifyContent( String notify_content )
    {
        this.notify_content = notify_content;
    }

    public String getAppIcon()
    {
        return app_icon;
    }

    public void setAppIcon( String app_icon )
    {
        this.app_icon = app_icon;
    }

    public String getSize()
    {
        return size;
    }

    public void setSize( String size )
    {
        this.size = size;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber( String number )
    {
        this.number = number;
    }

    public String getUpdateTime()
    {
        return update_time;
    }

    public void setUpdateTime( String update_time )
    {
        this.update_time = update_time;
    }

    public String getGrade()
    {
        return grade;
    }

    public void setGrade( String grade )
    {
        this.grade = grade;
    }

    /**
     * Returns the live list, not a copy. The service appends to it and NoticeActivity removes from
     * it.
     */
    public List<String> getAppPreview()
    {
        return app_preview;
    }

    public void setAppPreview( List<String> app_preview )
    {
        this.app_preview = app_preview;
    }

    public int getAppPreviewSize()
    {
        return app_preview.size();
    }

    /**
     * Appends full URLs built from a compact string without clearing the existing entries. If
     * parseBitmapUrl yields ["base/", "a.png", "b.png"], it adds "base/a.png" and "base/b.png". A
     * null result or a one-element result adds nothing.
     */
    public void addAppPreviewUrls( String appPreviewUrl )
    {
        String[] results = NoticeUtils.parseBitmapUrl( appPreviewUrl );
        if ( results != null )
        {
            // results[0] is the base url, the rest are the file names
            for ( int i = 1, len = results.length; i < len; i++ )
            {
                app_preview.add( results[0] + results[i] );
            }
        }

    }

}
