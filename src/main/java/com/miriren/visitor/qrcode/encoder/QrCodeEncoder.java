/*
 * Turns a QrCodeHandlerModel into one or more QR bitmaps. content builds a JSON text from the
 * model's type, user and visit, and encode cuts that text into parts by character count. draw
 * renders each part with ZXing into a black and white bitmap and centres the model's logo on it
 * when there is one. Size and logo come from the model and are the same on every page.
 */
package com.miriren.visitor.qrcode.encoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.db.entity.VisitInfo;
import com.miriren.visitor.qrcode.model.QrCodeHandlerModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the QR codes of a QrCodeHandlerModel. The content is JSON in UTF-8: the type, the user
 * (id, realName, phone and, when set, the company and role) and, for a visit, the visit (visitId,
 * visitorId, userId, dateType, startDate, endDate, orgCode). With more than one page the content is
 * cut into that many parts, each starting with "page/total:".
 */
public class QrCodeEncoder {

    public static List<Bitmap> encode(QrCodeHandlerModel model) throws UnsupportedEncodingException {
        // byte mode in UTF-8, announced by an ECI so that readers do not take it for ISO-8859-1
        String text = content(model);
        // The page count is clamped between 1 and the text length, so a total of 0 or less still
        // yields one page.
        int pages = Math.max(1, Math.min(model.getTotalPages(), text.length()));
        // Ceiling division: 250 characters over 3 pages gives parts of 84, so the pages hold 84,
        // 84 and 82 characters.
        int partLength = (text.length() + pages - 1) / pages;
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            String part = text.substring(i * partLength, Math.min(text.length(), (i + 1) * partLength));
            // The prefix is added after cutting, so each code holds a few characters more than
            // partLength; with 3 pages the second code starts with "2/3:".
            if (pages > 1) part = (i + 1) + "/" + pages + ":" + part;
            bitmaps.add(draw(part, model.getQrCodeWidth(), model.getQrCodeHeight(), model.getLogo()));
        }
        return bitmaps;
    }

    private static String content(QrCodeHandlerModel model) {
        JsonObject json = new JsonObject();
        json.addProperty("type", model.getBitMapType());
        UserInfo user = model.getUserInfo();
        if (user != null) {
            json.addProperty("id", user.getId());
            json.addProperty("realName", user.getRealName());
            json.addProperty("phone", user.getPhone());
            // A companyId of 0 counts as no company, so all seven company and role fields are left
            // out together.
            if (user.getCompanyId() != 0) {
                json.addProperty("companyId", user.getCompanyId());
                json.addProperty("companyName", user.getCompanyName());
                json.addProperty("roleId", user.getRoleId());
                json.addProperty("roleType", user.getRoleType());
                json.addProperty("roleName", user.getRoleName());
                json.addProperty("deptName", user.getDeptName());
                json.addProperty("jobTitle", user.getJobTitle());
            }
        }
        VisitInfo visit = model.getVisitInfo();
        if (visit != null) {
            json.addProperty("visitId", visit.getId());
            json.addProperty("visitorId", visit.getVisitorId());
            json.addProperty("userId", visit.getUserId());
            // dateType goes as its code, "1" or "2", and not as the constant's name; the null
            // check keeps a visit without a date type from failing here.
            json.addProperty("dateType", visit.getDateType() == null ? null : visit.getDateType().getCode());
            json.addProperty("startDate", visit.getStartDate());
            json.addProperty("endDate", visit.getEndDate());
            json.addProperty("orgCode", visit.getOrgCode());
        }
        return json.toString();
    }

    private static Bitmap draw(String text, int width, int height, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        // a logo hides the middle, so more of the code must be recoverable
        hints.put(EncodeHintType.ERROR_CORRECTION, logo == null ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.H);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            // Content too long for a QR code surfaces as an unchecked exception carrying the
            // part's length.
            throw new IllegalArgumentException("QR content too long: " + text.length(), e);
        }
        // QRCodeWriter may return a matrix larger than requested when the code needs more modules
        // than fit, so the bitmap takes the matrix's own size.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            // A bitmap built from a pixel array is immutable, so a mutable copy is needed before a
            // Canvas can draw on it.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The logo fills a centred square a fifth of the shorter side; for 500 × 500 that is
            // 100 pixels, from (200, 200) to (300, 300), with the logo scaled to fit.
            int size = Math.min(w, h) / 5;
            Rect dst = new Rect((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
            new Canvas(bitmap).drawBitmap(logo, null, dst, null);
        }
        return bitmap;
    }
}
