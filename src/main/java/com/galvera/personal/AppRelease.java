package com.galvera.personal;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppRelease {
    static final long MAX_BYTES = 25L*1024L*1024L;
    static final String CERTIFICATE="0f13d1d6203eb5dc52024d9592f92dad2cf5a7dfde23df583816ae27ac34ad09";

    final String version,url,sha256,certificate,notes,json;
    final int code,minSdk;
    final long bytes;

    private AppRelease(JSONObject o)throws Exception{
        if(o.getInt("schema")!=1||!BuildConfig.APPLICATION_ID.equals(o.getString("app_id")))throw new Exception("release_app");
        version=o.getString("version_name");code=o.getInt("version_code");minSdk=o.getInt("min_sdk");url=o.getString("apk_url");sha256=o.getString("sha256");certificate=o.getString("certificate_sha256");bytes=o.getLong("apk_bytes");
        // version_code and apk_bytes are read again as doubles so that a fractional value is
        // rejected; for example, 31.5 would pass getInt as 31. The URL must be exactly the one
        // built from version_name.
        if(!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")||code<1||o.getDouble("version_code")!=code||o.getDouble("apk_bytes")!=bytes||minSdk<26||minSdk>100||bytes<1000||bytes>MAX_BYTES||!sha256.matches("[a-f0-9]{64}")||!CERTIFICATE.equals(certificate)||!url.equals("https://release-host.example/downloads/sms-bridge-"+version+".apk"))throw new Exception("release_invalid");
        JSONObject localized=o.optJSONObject("notes_i18n");
        // Notes come from the array keyed by the normalized device language tag. They fall back to
        // the plain "notes" array when notes_i18n or that key is absent.
        JSONArray notesList=localized==null?null:localized.optJSONArray(L.normalize(L.locale().toLanguageTag()));
        if(notesList==null)notesList=o.getJSONArray("notes");
        if(notesList.length()>10)throw new Exception("release_notes");
        StringBuilder n=new StringBuilder();
        for(int i=0;i<notesList.length();i++){
            String item=notesList.getString(i);
            if(item.length()>350)throw new Exception("release_notes");
            if(i>0)n.append('\n');
            n.append("• ").append(item);
        }
        notes=n.toString();json=o.toString();
    }
    static AppRelease parse(String j)throws Exception{
        // This 16 KiB cap matches the streaming limit in AppUpdates.check. Null input is rejected
        // here as well.
        if(j==null||j.length()>16*1024)throw new Exception("release_size");
        return new AppRelease(new JSONObject(j));
    }
    /**
     * A release counts only when its version code is above 28 and this device meets its min_sdk.
     */
    boolean available(){return code>BuildConfig.VERSION_CODE&&minSdk<=Build.VERSION.SDK_INT;}
}
