package com.galvera.personal;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches release metadata, then downloads, hash-checks and signer-checks the APK. Prefs keys kept
 * in "app_updates" link the steps.
 */
final class AppUpdates {
    private static final long CHECK_INTERVAL=6L*60L*60L*1000L,PROMPT_INTERVAL=24L*60L*60L*1000L;
    private static final Object CHECK_LOCK=new Object(),DOWNLOAD_LOCK=new Object();
    static final class DownloadState{final long id,downloaded,total;final int status;
        DownloadState(long id,int status,long downloaded,long total){this.id=id;this.status=status;this.downloaded=downloaded;this.total=total;}}

    static SharedPreferences prefs(Context c){return c.getApplicationContext().getSharedPreferences("app_updates",Context.MODE_PRIVATE);}
    static AppRelease cached(Context c){try{return AppRelease.parse(prefs(c).getString("release",null));}catch(Exception e){return null;}}
    static AppRelease downloadRelease(Context c){try{return AppRelease.parse(prefs(c).getString("download_release",null));}catch(Exception e){return null;}}

    static AppRelease check(Context c,boolean manual)throws Exception{
        synchronized(CHECK_LOCK){
            SharedPreferences p=prefs(c);long now=System.currentTimeMillis();
            // Automatic checks within six hours of the last success return the cached release,
            // which may be null, without any network call. Manual checks always fetch.
            if(!manual&&now-p.getLong("last_check",0)<CHECK_INTERVAL)return cached(c);
            HttpsURLConnection connection=(HttpsURLConnection)new URL("https://release-host.example/releases/latest.json").openConnection();
            try{
                // Redirects are not followed, so any 3xx response fails the 200 check below.
                connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(8000);connection.setReadTimeout(8000);connection.setRequestProperty("Accept","application/json");connection.setRequestProperty("Cache-Control","no-cache");
                if(connection.getResponseCode()!=200)throw new Exception("release_http");
                // The size limit is enforced while reading, before parsing. For example, 14,000
                // bytes plus a 4,096-byte chunk throws.
                ByteArrayOutputStream b=new ByteArrayOutputStream();try(InputStream i=connection.getInputStream()){byte[]d=new byte[4096];int n;while((n=i.read(d))!=-1){if(b.size()+n>16*1024)throw new Exception("release_size");b.write(d,0,n);}}
                AppRelease r=AppRelease.parse(b.toString(StandardCharsets.UTF_8.name()));
                // last_check is written only on success, so a failed check is retried on the next
                // call instead of waiting six hours.
                p.edit().putString("release",r.json).putLong("last_check",now).remove("error").apply();
                DiagnosticLog.event(DiagnosticLog.Event.UPDATE_CHECK);return r;
            }catch(Exception e){
                DiagnosticLog.failure(DiagnosticLog.Event.UPDATE_ERROR,e);p.edit().putString("error",L.t(R.string.m_316d2128c67e)).apply();throw e;
            }finally{connection.disconnect();}
        }
    }
    static boolean shouldPrompt(Context c,AppRelease r){
        // Prompt again for a new version code, or for the same one once 24 hours have passed since
        // the last prompt.
        SharedPreferences p=prefs(c);return r!=null&&r.available()&&(p.getInt("prompted_version",0)!=r.code||System.currentTimeMillis()-p.getLong("prompted_at",0)>=PROMPT_INTERVAL);
    }
    static void prompted(Context c,AppRelease r){prefs(c).edit().putInt("prompted_version",r.code).putLong("prompted_at",System.currentTimeMillis()).apply();}
    static void notifyAvailable(Context c,AppRelease r){
        if(r==null||!r.available()||!BridgeService.appNotificationsAllowed(c))return;
        // Notify at most once per version code, even across repeated checks.
        SharedPreferences p=prefs(c);if(p.getInt("notified_version",0)==r.code)return;
        NotificationManager m=c.getSystemService(NotificationManager.class);String id="app_updates";
        m.createNotificationChannel(new NotificationChannel(id,L.t(R.string.m_4b46051bd642),NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent pi=PendingIntent.getActivity(c,420,new Intent(c,UpdatesActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n=new Notification.Builder(c,id).setSmallIcon(R.drawable.ic_update_status).setContentTitle(L.t(R.string.m_62d9520d7b47)+r.version).setContentText(L.t(R.string.m_b270124a3fc4)).setContentIntent(pi).setAutoCancel(true).build();
        m.notify(420,n);p.edit().putInt("notified_version",r.code).apply();
    }

    static File externalFile(Context c,AppRelease r)throws Exception{
        File d=c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);if(d==null)throw new Exception("download_storage");
        return new File(new File(d,"updates"),"sms-bridge-"+r.code+".apk");
    }
    static long startDownload(Context c,AppRelease r)throws Exception{
        synchronized(DOWNLOAD_LOCK){
            if(!r.available())throw new Exception("release_not_new");
            DownloadManager m=c.getSystemService(DownloadManager.class);DownloadState current=downloadState(c);AppRelease currentRelease=downloadRelease(c);
            // A download already queued for this version code is reused unless it failed. Anything
            // else is removed before enqueueing afresh.
            if(currentRelease!=null&&currentRelease.code==r.code&&current.id>0&&current.status!=DownloadManager.STATUS_FAILED)return current.id;
            if(current.id>0)m.remove(current.id);
            // The stale file is deleted so the fixed name from externalFile is free.
            // verifyDownloaded reads only that name.
            File f=externalFile(c,r);if(f.exists()&&!f.delete())throw new Exception("download_storage");
            if(!f.getParentFile().isDirectory()&&!f.getParentFile().mkdirs())throw new Exception("download_storage");
            DownloadManager.Request q=new DownloadManager.Request(Uri.parse(r.url)).setTitle("SMS Bridge "+r.version).setDescription(L.t(R.string.m_7e0c5e62a006)).setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).setDestinationInExternalFilesDir(c,Environment.DIRECTORY_DOWNLOADS,"updates/"+f.getName());
            // commit() is synchronous, so the id and its release are stored before the id is
            // returned.
            long id=m.enqueue(q);prefs(c).edit().putLong("download_id",id).putString("download_release",r.json).commit();DiagnosticLog.event(DiagnosticLog.Event.UPDATE_DOWNLOAD);return id;
        }
    }
    static DownloadState downloadState(Context c){
        // An id of -1 means nothing is tracked. It is also returned when DownloadManager no longer
        // has the row.
        long id=prefs(c).getLong("download_id",-1);if(id<0)return new DownloadState(-1,0,0,0);
        try(Cursor q=c.getSystemService(DownloadManager.class).query(new DownloadManager.Query().setFilterById(id))){
            if(q!=null&&q.moveToFirst())return new DownloadState(id,q.getInt(q.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),q.getLong(q.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),q.getLong(q.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
        }
        return new DownloadState(-1,0,0,0);
    }
    static void forgetDownload(Context c){
        synchronized(DOWNLOAD_LOCK){
            long id=prefs(c).getLong("download_id",-1);if(id>=0)c.getSystemService(DownloadManager.class).remove(id);prefs(c).edit().remove("download_id").remove("download_release").commit();DiagnosticLog.event(DiagnosticLog.Event.UPDATE_CANCEL);
        }
    }

    static File verifyDownloaded(Context c,AppRelease r)throws Exception{
        synchronized(DOWNLOAD_LOCK){
            File internal=new File(c.getFilesDir(),"updates");if(!internal.isDirectory()&&!internal.mkdirs())throw new Exception("update_storage");
            File pending=new File(internal,"pending-"+r.code+".apk"),installable=new File(internal,"sms-bridge-"+r.code+".apk");
            // The file is copied to an internal pending file while being hashed, and the copy
            // stops as soon as it grows past the declared size. It is synced, then renamed to the
            // installable name only after the hash and package checks pass. On any failure the
            // pending file is deleted.
            try{MessageDigest d=MessageDigest.getInstance("SHA-256");long total=0;try(InputStream in=new FileInputStream(externalFile(c,r));FileOutputStream out=new FileOutputStream(pending)){byte[]b=new byte[32768];int n;while((n=in.read(b))!=-1){total+=n;if(total>r.bytes)throw new Exception("apk_size");d.update(b,0,n);out.write(b,0,n);}out.getFD().sync();}if(total!=r.bytes||!hex(d.digest()).equals(r.sha256))throw new Exception("apk_hash");verifyPackage(c,r,pending);if(installable.exists()&&!installable.delete())throw new Exception("update_storage");if(!pending.renameTo(installable))throw new Exception("update_storage");DiagnosticLog.event(DiagnosticLog.Event.UPDATE_VERIFIED);return installable;}catch(Exception e){DiagnosticLog.failure(DiagnosticLog.Event.UPDATE_REJECTED,e);pending.delete();throw e;}
        }
    }
    static void verifyPackage(Context c,AppRelease r,File apk)throws Exception{
        // On SDK 28 and later both flags are requested. signatures() prefers signingInfo and falls
        // back to the legacy array.
        int f=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?PackageManager.GET_SIGNING_CERTIFICATES|PackageManager.GET_SIGNATURES:PackageManager.GET_SIGNATURES;
        PackageManager m=c.getPackageManager();validateArchive(r,m.getPackageArchiveInfo(apk.getAbsolutePath(),f),m.getPackageInfo(BuildConfig.APPLICATION_ID,f));
    }
    static void validateArchive(AppRelease r,PackageInfo pi,PackageInfo installed)throws Exception{
        if(pi==null)throw new Exception("apk_parse");
        if(installed==null)throw new Exception("installed_package");
        long code=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?pi.getLongVersionCode():pi.versionCode;
        // The archive must match the release metadata exactly: package, version name and code, and
        // min SDK. The installed package info must also be this app.
        if(!BuildConfig.APPLICATION_ID.equals(pi.packageName)||!BuildConfig.APPLICATION_ID.equals(installed.packageName)||!r.version.equals(pi.versionName)||code!=r.code||r.code<=BuildConfig.VERSION_CODE||pi.applicationInfo==null||pi.applicationInfo.minSdkVersion!=r.minSdk||r.minSdk>Build.VERSION.SDK_INT)throw new Exception("apk_package");
        Signature[] remote=signatures(pi),local=signatures(installed);if(remote==null||local==null||remote.length==0||local.length==0)throw new Exception("apk_certificate_missing");
        // The APK must have exactly one signer, byte-equal to the installed app's single signer,
        // and its SHA-256 must equal the release's certificate, which parse already pinned to
        // CERTIFICATE.
        if(remote.length!=1||local.length!=1||!MessageDigest.isEqual(remote[0].toByteArray(),local[0].toByteArray())||!hex(MessageDigest.getInstance("SHA-256").digest(remote[0].toByteArray())).equals(r.certificate))throw new Exception("apk_signature");
    }
    private static Signature[] signatures(PackageInfo i){return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&i.signingInfo!=null?i.signingInfo.getApkContentsSigners():i.signatures;}
    /**
     * Maps the exception message to user text plus a short code. A null message becomes "null" and
     * falls through to the type-based default.
     */
    static String verificationMessage(Exception e){
        String reason=e.getMessage();String text,code;
        switch(String.valueOf(reason)){
            case "download_storage":case "update_storage":text=L.t(R.string.m_5304a044f552);code="V_STORAGE";break;
            case "apk_size":case "apk_hash":text=L.t(R.string.m_1cdafe39fdec);code="V_FILE_HASH";break;
            case "apk_parse":text=L.t(R.string.m_3f04a9441d5d);code="V_APK_PARSE";break;
            case "apk_certificate_missing":text=L.t(R.string.m_a8f36f95e8cb);code="V_CERT_MISSING";break;
            case "apk_package":text=L.t(R.string.m_7532a1317340);code="V_PACKAGE";break;
            case "apk_signature":text=L.t(R.string.m_796ba8c094f1);code="V_SIGNATURE";break;
            case "installed_package":text=L.t(R.string.m_b1775265e62b);code="V_INSTALLED";break;
            default:
                if(e instanceof FileNotFoundException){text=L.t(R.string.m_7e6444e3c595);code="V_FILE_MISSING";}
                else if(e instanceof IOException){text=L.t(R.string.m_4cfc939e58f6);code="V_FILE_IO";}
                else{text=L.t(R.string.m_73b5df4f2814);code="V_CHECK";}
        }
        return text+L.t(R.string.m_3fdc4581534b)+code;
    }
    /**
     * Output is lowercase, two digits per byte, as the sha256 pattern requires. x&255 turns byte
     * -1 into "ff" rather than a sign-extended value.
     */
    static String hex(byte[]b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
}
