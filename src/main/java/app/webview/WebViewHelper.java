/*
 * Wires a WebView for in-app browsing when constructed: settings are fixed, page progress drives a
 * ProgressBar, and geolocation, JavaScript alert/confirm and camera or microphone requests are
 * each answered through a non-cancelable confirm dialog. Downloads started by pages are handed to
 * the system DownloadManager with the page's cookies and user agent, and each queued id is kept in
 * downloads. guessFileName builds the saved file name from the Content-Disposition header, then
 * the URL, then a fixed default, and fixes the extension from the MIME type. The user agent also
 * gets a device id suffix appended once.
 */
package app.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.khu.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import config.AppConfig;
import dialog.DialogHelper;
import app.permission.PermissionUtil;

public class WebViewHelper {
    private WebView webView;
    private WebViewClient webViewClient;
    private ProgressBar progressBar;
    private Context context;
    /**
     * Group 1 captures an optional opening quote and \1 requires the same closing one, group 2 is
     * the name, and the trailing $ means a filename followed by further parameters does not match;
     * e.g. attachment; filename="report.pdf" yields report.pdf.
     */
    private static final Pattern filenamePattern = Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Fetched in setupWebView; the download listener enqueues through it.
     */
    public DownloadManager downloadManager;
    
    /**
     * Created lazily on the first download; nothing here removes records.
     */
    public ArrayList<DownloadRecord> downloads = null;

    /**
     * The context is cast to Activity in several places, so it must really be an Activity;
     * setupWebView runs right away.
     */
    public WebViewHelper(Activity context, WebView webView, WebViewClient webViewClient, ProgressBar progressBar) {
        this.webView = webView;
        this.webViewClient = webViewClient;
        this.progressBar = progressBar;
        this.context = context;
        setupWebView();
    }




    public class ChromeClient extends WebChromeClient
    {
    	/**
    	 * The window's progress is scaled by 100 to the 0–10000 range Activity.setProgress uses,
    	 * while the bar is hidden once newProgress reaches its max, e.g. 100 with the default max.
    	 */
    	@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if(progressBar!=null) {
				((Activity) context).setProgress(newProgress * 100);
				
				if (newProgress == progressBar.getMax()) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setProgress(newProgress);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}
        /**
         * The positive button allows the origin and any other button denies it; the third argument
         * false means the choice is not retained, so the prompt can come again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            
        	Dialog dlg = DialogHelper.create(context, 0xFF0000FFL, R.string.webview_alter_geo_message, new DialogHelper.ConfirmListener(){
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
                    if (which==DialogInterface.BUTTON_POSITIVE) {
                        callback.invoke(origin, true, false);
                    } else {
                        callback.invoke(origin, false, false);
                    }
        			dialog.dismiss();
        		}
        	});
        	dlg.setCancelable(false);
        	dlg.show();
        }

        /**
         * Returning true tells the WebView the alert is handled here, and the page stays blocked
         * until the dialog calls confirm.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
        {
        	
        	Dialog dlg = DialogHelper.create(context, 0xFF000000L, message, new DialogHelper.ConfirmListener(){
        		@Override
            	public void onClick(DialogInterface dialog, int which) {
                    if (which==DialogInterface.BUTTON_POSITIVE) {
                        result.confirm();
                    }
                    dialog.dismiss();
            	}
            });
        	
        	dlg.setCancelable(false);
        	dlg.show();
            return true;
        }
        
        /**
         * Every button either confirms or cancels, and since the dialog can't be dismissed by
         * back, the page always gets an answer.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
        {
        	
        	Dialog dlg = DialogHelper.create(context, 0xFF0000FFL, message, new DialogHelper.ConfirmListener(){
        		@Override
            	public void onClick(DialogInterface dialog, int which) {
                    if (which==DialogInterface.BUTTON_POSITIVE) {
                        result.confirm();
                    } else {
                    	result.cancel();
                    }
                    dialog.dismiss();
            	}
            });
        	
        	dlg.setCancelable(false);
        	dlg.show();
            return true;
        }

        /**
         * Only audio and video capture map to app permissions; any other resource type is never
         * granted. E.g. a request for both with only CAMERA held offers just video capture, and if
         * neither is held the request is denied without a dialog.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(final PermissionRequest request)
        {
            String[] resourceList = request.getResources();
            ArrayList<String> permissionList = new ArrayList<String>();
            ArrayList<String> allowResources = new ArrayList<String>();
            for(int i=0; i<resourceList.length; i++){
                if(resourceList[i].equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) permissionList.add(Manifest.permission.RECORD_AUDIO);
                else if(resourceList[i].equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) permissionList.add(Manifest.permission.CAMERA);
            }
            // Only grant the resources whose matching app permission is already held
            for(int i=0; i<permissionList.size(); i++){
                if(PermissionUtil.checkPermission(context, permissionList.get(i)) == PackageManager.PERMISSION_GRANTED){
                    if(permissionList.get(i).equals(Manifest.permission.RECORD_AUDIO)) allowResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    else if(permissionList.get(i).equals(Manifest.permission.CAMERA)) allowResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                }
            }
            if(allowResources.isEmpty()) { request.deny(); return; }
            // Copied into a final array so the dialog's listener can grant exactly the filtered
            // set later.
            final String[] granted = (String[])allowResources.toArray(new String[allowResources.size()]);
            Dialog dlg = DialogHelper.create(context, 0xFF0000FFL, context.getString(R.string.webview_capture_request, request.getOrigin()), new DialogHelper.ConfirmListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which==DialogInterface.BUTTON_POSITIVE) {
                        request.grant(granted);
                    } else {
                        request.deny();
                    }
                    dialog.dismiss();
                }
            });
            dlg.setCancelable(false);
            dlg.show();
        }

		/**
		 * Falls back to the default handling; an open dialog is not closed here.
		 */
		@Override
		public void onPermissionRequestCanceled(PermissionRequest request) {
			super.onPermissionRequestCanceled(request);
		}

    }

    /**
     * Pairs a DownloadManager id with a status; enqueue stores 0 and no code here updates it.
     */
    public class DownloadRecord {
        public long downloadId = -1L;
        public int status = -1;
        DownloadRecord(long downloadId, int status) {
            this.downloadId = downloadId;
            this.status = status;
        }
    }
    

    DownloadListener downloadListener = new DownloadListener() {
    	
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
        
            Uri source = Uri.parse(url);
            
            String dlFileName = source.getLastPathSegment();
            
            dlFileName = guessFileName(url, contentDisposition, mimetype);
            
            
            // Downloads need mounted external storage: a shared (USB-busy) card shows the busy
            // message, any other state the no-card message, and the download is dropped.
            String state = Environment.getExternalStorageState();
            // Make sure external storage device is ready
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
            	int msgid = R.string.download_no_sdcard_dlg_msg;
            	
            	if (state.equals(Environment.MEDIA_SHARED)) {
            		msgid = R.string.download_sdcard_busy_dlg_msg;
            	}
            	 
                Dialog dlg = DialogHelper.create(context, 0xFF000000L, msgid, null);
                dlg.setCancelable(false);
                dlg.show();
                
            	return;
            }
            
            DownloadManager.Request request;
            try {
                // DownloadManager.Request accepts only http and https URIs, so any other scheme
                // throws and the download is silently skipped.
                request = new DownloadManager.Request(source);
            } catch (IllegalArgumentException e) {
                return;
            }
            // Sending the WebView's cookies and user agent lets the server treat the download like
            // a request from the same page session.
            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString()); 
            request.setTitle(dlFileName); 
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            
           
            // Saved under the public external directory that FileLoader picks, using the guessed
            // name.
            request.setDestinationInExternalPublicDir(FileLoader.getDownloadDirectory(context), dlFileName);
            
            request.allowScanningByMediaScanner();

            if (downloads == null) 
    		{
    			downloads = new ArrayList<DownloadRecord>();
    		}
            long downloadid = downloadManager.enqueue(request);

            DownloadRecord downloadRecord = new DownloadRecord(downloadid, 0);
            downloads.add(downloadRecord);
            
        }
    };

    public static final String guessFileName(String url, String contentDisposition, String mimeType) {
        String filename = null;
        String extension = null;
        if (contentDisposition != null) {
            filename = extractFileName(contentDisposition);
            if (filename != null) {
                // Keeps only the part after the last "/"; lastIndexOf gives -1 when there is none,
                // so index 0 leaves the name whole.
                int index = filename.lastIndexOf('/') + 1;
                if (index > 0) {
                    filename = filename.substring(index);
                }
            }
        }
        if (filename == null) {
            String decodedUrl = Uri.decode(url);
            if (decodedUrl != null) {
                int queryIndex = decodedUrl.indexOf('?');
                // The query is cut only when "?" is past position 0.
                if (queryIndex > 0) {
                    decodedUrl = decodedUrl.substring(0, queryIndex);
                }
                // A URL ending in "/" gives no name here and falls through to "downloadfile".
                if (!decodedUrl.endsWith("/")) {
                    int index = decodedUrl.lastIndexOf('/') + 1;
                    if (index > 0) {
                        filename = decodedUrl.substring(index);
                    }
                }
            }
        }
        if (filename == null) {
            filename = "downloadfile";
        }
        // The first dot splits base from extension, so "archive.tar.gz" keeps ".tar.gz" unless the
        // MIME type disagrees with the type of its last part "gz", in which case the name becomes
        // "archive" plus the MIME type's own extension when one is known.
        int dotIndex = filename.indexOf('.');
        if (dotIndex < 0) {
            if (mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension != null) {
                    extension = "." + extension;
                }
            }
            if (extension == null) {
                if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("text/")) {
                    if (mimeType.equalsIgnoreCase("text/html")) {
                        extension = ".html";
                    } else {
                        extension = ".txt";
                    }
                } else {
                    extension = ".bin";
                }
            }
        } else {
            if (!TextUtils.isEmpty(mimeType)) {
                int lastIndex = filename.lastIndexOf('.');
                String typeFromName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(lastIndex + 1));
                if (typeFromName == null || !typeFromName.equalsIgnoreCase(mimeType)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (extension != null) {
                        extension = "." + extension;
                    }
                }
            }
            if (extension == null) {
                extension = filename.substring(dotIndex);
            }
            filename = filename.substring(0, dotIndex);
        }
        return filename + extension;
    }

    /**
     * Returns group 2 of the first match or null when the header does not match.
     */
    static String extractFileName(String contentDisposition) {
        try {
            Matcher m = filenamePattern.matcher(contentDisposition);
            if (m.find()) {
                return m.group(2);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the header
        }
        return null;
    }

    /**
     * The download manager is fetched first because the download listener registered below
     * enqueues through it.
     */
    public void setupWebView() {
    	
    	int version = Build.VERSION.SDK_INT;

    	downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    	
    	if (version > 10) {
    		((Activity) context).getWindow().addFlags(0x01000000);
    	}
    	
    	if (version > 9) {
    		// Replaces the calling thread's StrictMode policy with one that permits every
    		// operation, so disk or network work on that thread is not flagged.
    		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    	}
        
        
        // Set the webviewClient listener if user provides any for webview
        if(this.webViewClient != null) {
            this.webView.setWebViewClient(this.webViewClient);
        }
        // Installed in every case; the app's WebViewClient is optional but ChromeClient is not.
        this.webView.setWebChromeClient(new ChromeClient());

        this.webView.getSettings().setSaveFormData(false);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setAppCacheEnabled(false);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Together with overview mode, pages lay out at their declared viewport width and start
        // zoomed out to fit the screen.
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);

        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        // Only on SDK levels above 21 is media allowed to start playing without a user tap.
        if (version > 21) {
        	this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        this.webView.setVerticalScrollBarEnabled(true); // Enable vertical scrollbar && show scrollbar
        this.webView.setScrollbarFadingEnabled(false); //Enable scrollbars && make them always visible
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        this.webView.setHorizontalScrollBarEnabled(false);

        this.webView.setDownloadListener(downloadListener);
        // With the app cache also off, pages are always fetched from the network rather than the
        // cache.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        String userAgentptions = this.webView.getSettings().getUserAgentString();
        // The marker check keeps the suffix from being appended twice if setupWebView runs again
        // on the same WebView, e.g. "Mozilla/5.0 …" becomes "Mozilla/5.0 …;platForm:A;deviceId="
        // plus the id only once.
        if (!userAgentptions.contains("platForm:A;deviceId")) {
            userAgentptions = userAgentptions + ";platForm:A;deviceId=" + AppConfig.UserSession.getDeviceId();
            this.webView.getSettings().setUserAgentString(userAgentptions);
        }
        
    }


    
}
