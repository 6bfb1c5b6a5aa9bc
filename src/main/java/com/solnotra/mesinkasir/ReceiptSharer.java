/*
 * Turns receipt text into an image and hands it to another app. shareReceipt renders the text with
 * TextToBitmapCreator, optionally stacks a logo above it with stackBitmaps, saves the image
 * through FilePathManager and, by shareType, sends its FileProvider URI by email, WhatsApp,
 * WhatsApp Business or a generic share, or sends plain text by SMS or a bbmi link. A failed save
 * ends the call with a toast.
 */
package com.solnotra.mesinkasir;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReceiptSharer {

    /**
     * Output width is the bottom bitmap's width and height the sum of both. A wider top bitmap is
     * drawn from the left edge and its right part is cut off; otherwise it is centred on a white
     * fill, so a 300-pixel logo over a 400-pixel receipt starts at x 50 with white margins.
     */
    public Bitmap stackBitmaps(Bitmap topBitmap, Bitmap bottomBitmap) {
        int width = bottomBitmap.getWidth();
        int height = topBitmap.getHeight() + bottomBitmap.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        if (topBitmap.getWidth() > width) {
            canvas.drawBitmap(topBitmap, 0f, 0f, null);
        } else {
            float left = (width - topBitmap.getWidth()) / 2f;
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(topBitmap, left, 0f, null);
        }
        canvas.drawBitmap(bottomBitmap, 0f, topBitmap.getHeight(), null);

        return bitmap;
    }

    /**
     * shareType 0 is email, 1 WhatsApp, 2 WhatsApp Business, 3 SMS, 4 a bbmi link and 5 any app;
     * another value renders the image and then does nothing. targetEmail and mailSubject are used
     * only by case 0, targetPhone only by case 3.
     */
    public void shareReceipt(Context context, String toPrint, int shareType, String targetEmail, String mailSubject, String targetPhone) {
        TextToBitmapCreator textToBitmapCreator = new TextToBitmapCreator();
        Bitmap receiptBitmap;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Logo is enabled
        if (sharedPreferences.getBoolean("print_logo", false)) {
            Bitmap messageBitmap = textToBitmapCreator.createBitmap(
                    toPrint,
                    20f,
                    5f,
                    Color.BLACK,
                    Typeface.MONOSPACE
            );
            // A logo.png saved in the app's files directory takes precedence over the bundled
            // receipt_logo drawable.
            File logoFile = new File(context.getFilesDir(), "logo.png");
            Bitmap logoBitmap;
            if (logoFile.exists()) {
                logoBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            } else {
                logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.receipt_logo);
            }
            receiptBitmap = stackBitmaps(logoBitmap, messageBitmap);
        } else {
            receiptBitmap = textToBitmapCreator.createBitmap(
                    toPrint,
                    20f,
                    5f,
                    Color.BLACK,
                    Typeface.MONOSPACE
            );
        }
        FilePathManager filePathManager = new FilePathManager();
        switch (shareType) {
            case 0:
                // saveBitmap must succeed before getFile is called, since the shared URI is built
                // from that file.
                if (!filePathManager.saveBitmap(context, receiptBitmap)) {
                    Toast.makeText(context, R.string.error_create_receipt, Toast.LENGTH_LONG).show();
                    return;
                }
                File receiptFile = filePathManager.getFile();
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{targetEmail});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.receipt) + mailSubject);
                // The authority must match the FileProvider declared in the app manifest, or
                // getUriForFile throws; every file-sharing case below uses the same string.
                Uri emailUri = FileProvider.getUriForFile(context, "com.solnotra.mesinkasir", receiptFile);
                emailIntent.putExtra(Intent.EXTRA_STREAM, emailUri);
                emailIntent.setType("image/jpg");
                emailIntent.setType("message/rfc822");
                // Lets the receiving app read the content URI for this intent only.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(emailIntent, "Choose a client :"));
                break;
            case 1:
                if (!filePathManager.saveBitmap(context, receiptBitmap)) {
                    Toast.makeText(context, "Error creating receipt", Toast.LENGTH_LONG).show();
                    return;
                }
                receiptFile = filePathManager.getFile();
                PackageManager packageManager = context.getPackageManager();
                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                try {
                    Uri whatsappUri = FileProvider.getUriForFile(context, "com.solnotra.mesinkasir", receiptFile);
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, whatsappUri);
                    whatsappIntent.setType("image/jpg");
                    whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // getPackageInfo throws NameNotFoundException when the package is absent,
                    // which skips the send and shows the not-installed toast; case 2 does the same
                    // for the business package.
                    packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    whatsappIntent.setPackage("com.whatsapp");
                    context.startActivity(Intent.createChooser(whatsappIntent, context.getString(R.string.share_with)));
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(context, R.string.whatsapp_is_not_installed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                if (!filePathManager.saveBitmap(context, receiptBitmap)) {
                    Toast.makeText(context, "Error creating receipt", Toast.LENGTH_LONG).show();
                    return;
                }
                receiptFile = filePathManager.getFile();
                packageManager = context.getPackageManager();
                whatsappIntent = new Intent(Intent.ACTION_SEND);
                try {
                    Uri whatsappUri = FileProvider.getUriForFile(context, "com.solnotra.mesinkasir", receiptFile);
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, whatsappUri);
                    whatsappIntent.setType("image/jpg");
                    whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    packageManager.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_META_DATA);
                    whatsappIntent.setPackage("com.whatsapp.w4b");
                    context.startActivity(Intent.createChooser(whatsappIntent, context.getString(R.string.share_with)));
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(context, R.string.whatsapp_business_is_not_installed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                // SMS carries only the text, addressed through an smsto URI; the rendered image
                // goes unused.
                Uri smsUri = Uri.parse("smsto:" + targetPhone);
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                smsIntent.putExtra("sms_body", toPrint);
                context.startActivity(smsIntent);
                break;
            case 4:
                try {
                    // The receipt text is URL-encoded as UTF-8 for the query. With no app handling
                    // the bbmi scheme, startActivity throws ActivityNotFoundException, shown here
                    // as a toast.
                    Uri bbmUri = Uri.parse("bbmi://api/share?message=" + context.getString(R.string.receipt).trim() + "&userCustomMessage=" + URLEncoder.encode(toPrint, "utf-8"));
                    Intent i = new Intent(Intent.ACTION_VIEW, bbmUri);
                    context.startActivity(i);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Error encode BBM", Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "BBM is not Installed" , Toast.LENGTH_LONG).show();
                }
                break;
            case 5:
                if (!filePathManager.saveBitmap(context, receiptBitmap)) {
                    Toast.makeText(context, "Error creating receipt", Toast.LENGTH_LONG).show();
                    return;
                }
                receiptFile = filePathManager.getFile();
                Intent shareIntent = new Intent();
                Uri shareUri = FileProvider.getUriForFile(context, "com.solnotra.mesinkasir", receiptFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/jpg");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Unlike the other image cases, no chooser wraps this intent, so the system
                // resolves the plain ACTION_SEND itself.
                context.startActivity(shareIntent);
                break;
        }
    }
}
