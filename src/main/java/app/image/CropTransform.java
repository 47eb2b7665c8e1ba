/*
 * Crops, splits, scales and rotates a decoded page bitmap for display as a Glide bitmap
 * transformation. filter and filterWithPool both go through cropBitmap, which runs its steps in a
 * fixed order: percent margins, an optional auto crop through AutoCropper, rounding to even sizes,
 * halving toward the configured maximum size, resolving the page mode, rotation, and finally
 * cutting out one split half or one slice of a very long image. Besides returning a bitmap, it
 * publishes results through static fields: the resolved mode, the number of pages the image was
 * divided into and whether auto crop removed anything. Callers read these through getCropType,
 * getStage and getCropSetting after a transform has run. Every instance shares these statics, and
 * the constructor resets two of them.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import com.alvario.easyview.MyApp;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import app.decode.BitmapConfigHelper;
import app.decode.CacheConfig;
import app.decode.PageMode;
import app.decode.QualityLevel;
import app.decode.SplitType;
import app.decode.ThumbnailUtil;
import app.remote.ViewUtils;

public class CropTransform extends BitmapTransformation {
    /**
     * Number of pages the last processed bitmap was divided into: 1 by default, 2 for SPLIT, and
     * the computed slice count for a cut FIT_WIDTH or FIT_HEIGHT image; shared by all instances.
     */
    private static int stage = 1;
    /**
     * The constructor sets it to the requested mode, and each cropBitmap call overwrites it with
     * the mode it resolved, so it reports the most recent one.
     */
    private static PageMode cropType = PageMode.NONE; //이미지에 적용할 자르기  모드
    /**
     * Only positive sides are applied, each as a percent of the current width or height.
     */
    private final Rect margin = new Rect(); //박스에 적용할 여백 (퍼센트)
    /**
     * The constructor resets it, and it is set from AutoCropper after each auto crop.
     */
    public static boolean cutApplied = false; //자동 여백 제거 적용여부
    final private PageMode initialCropType; //생성 시 지정된 자르기 모드

    /**
     * These hold the size of the working bitmap and change as cropBitmap proceeds; equals,
     * hashCode and toString read whatever the last run left.
     */
    private int width = 0, height = 0; //이미지 가로, 세로
    private int screenWidth = 0, screenHeight = 0; //화면 가로, 세로
    final private boolean imgRight;
    /**
     * Only ever set to true after construction, inside cropBitmap, for extremely tall or extremely
     * wide images.
     */
    private boolean imgCut; //이미지 잘라내기 적용여부
    /**
     * Read only by the cache key, equals, hashCode and toString.
     */
    final private int cutSpace;
    /**
     * For SPLIT it picks the half (values above 1 are clamped to 1); for a cut FIT_WIDTH or
     * FIT_HEIGHT image it is the slice index.
     */
    private int page; //보여지는 페이지 번호(0 ~)
    private boolean alignEven = false; //이미지 가로, 세로길이를 짝수로 내림한다.
    final private int gap;
    final private int marginCenter; //페이지를 나누는 위치 (가로 길이의 퍼센트)
    final private QualityLevel autoCrop;
    final private SplitType cropParams;

    public CropTransform(int screenWidth, int screenHeight, PageMode cropType, boolean imgRightPage, int page, int gap, int marginCenter, Rect margin, int cutSpace, QualityLevel autoCrop, SplitType cropParams){
        this(false, screenWidth, screenHeight, cropType, imgRightPage, page, gap, marginCenter, margin, cutSpace, autoCrop, cropParams);
    }

    /**
     * Resets the static auto crop flag and sets the static mode to the requested one before any
     * bitmap is processed; a null margin leaves all four margins at zero.
     */
    public CropTransform(boolean alignEven, int screenWidth, int screenHeight, PageMode cropType, boolean imgRightPage, int page, int gap, int marginCenter, Rect margin, int cutSpace, QualityLevel autoCrop, SplitType cropParams){
        CropTransform.cutApplied = false;
        this.alignEven = alignEven;
        CropTransform.cropType = cropType;
        this.initialCropType = cropType;
        this.imgRight = imgRightPage;
        this.imgCut = false;
        this.cutSpace = cutSpace;
        this.page = page;
        this.gap = gap;
        this.marginCenter = marginCenter;
        this.autoCrop = autoCrop;
        this.cropParams = cropParams;

        if(margin != null){
            this.margin.set(margin);
        }
        // A size of zero or below here makes cropBitmap look up the screen size on first use.
        setScreenSize(screenWidth, screenHeight);
    }

    public static PageMode getCropType(){
        return cropType;
    }

    public static int getStage() {
        return CropTransform.stage;
    }
    public static void setStage(int stage) {
        CropTransform.stage = stage;
    }


    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The id reads the static mode, which holds the last resolved mode rather than
        // initialCropType.
        String id = "com.alvario.ezlib.image.glide.transformations.EzGlideFilterCrop.1"
                + cropType.ordinal() * 10 + cutSpace
                + System.currentTimeMillis();
        messageDigest.update(id.getBytes(Key.CHARSET));
    }

    @Override
    public Bitmap filter(Context context, Bitmap bitmap) {
        return cropBitmap(context, null, bitmap);
    }

    @Override
    protected Bitmap filterWithPool(Context context, BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return cropBitmap(context, pool, bitmap);
    }

    /**
     * Returns either a new bitmap or the source itself. The source comes back unchanged when the
     * screen size is unknown, when the final target bitmap cannot be obtained, or when any
     * Exception escapes. OutOfMemoryError is caught only around the fallback copy and the halving
     * step.
     */
    public Bitmap cropBitmap(Context context, BitmapPool pool, Bitmap source){
        try {
            // A missing screen size is looked up and stored in the fields, so later calls reuse
            // it.
            if(screenWidth <= 0 || screenHeight <= 0){
                try {
                    Point size = ViewUtils.getScreenSize(context);
                    if (size != null) {
                        screenWidth = size.x;
                        screenHeight = size.y;
                    }
                } catch (Exception ignored) {
                }
            }

            // Without a screen size no mode can be chosen, so the image is passed through.
            if(screenWidth <= 0 || screenHeight <= 0){
                return source;
            }

            width = source.getWidth();
            height = source.getHeight();
            int initialWidth = source.getWidth();
            int initialHeight = source.getHeight();

            int screenWidth = this.screenWidth;
            int screenHeight = this.screenHeight;

            // Sizes are clamped to at least 1 so that later divisions and bitmap sizes stay
            // positive.
            if(width <= 0) width = 1;
            if(height <= 0) height = 1;
            if(initialWidth <= 0) initialWidth = 1;
            if(initialHeight <= 0) initialHeight = 1;

            if(screenWidth <= 0) screenWidth = 1;
            if(screenHeight <= 0) screenHeight = 1;

            // When the source has no known config, every new bitmap uses the helper's default
            // config.
            Bitmap.Config config = source.getConfig() != null ? source.getConfig()
                    : BitmapConfigHelper.getDefaultConfig();

            Bitmap result = null;

            // Example: a 1000 x 1400 image with left and right margins of 5 and a top margin of 10
            // loses 50 pixels on each side and 140 on top, giving 900 x 1260. The source is drawn
            // at (-50, -140) so the kept area lands at the origin.
            if(margin.left > 0 || margin.right > 0 || margin.top >0 || margin.bottom > 0){
                int leftSpace = margin.left > 0 ? margin.left * width / 100 : 0; //좌측여백 길이
                int rightSpace = margin.right > 0 ? margin.right * width / 100 : 0; //우측여백 길이
                int topSpace = margin.top > 0 ? margin.top * height / 100 : 0;
                int bottomSpace = margin.bottom > 0 ? margin.bottom * height / 100 : 0;

                int resultWidth = width - leftSpace - rightSpace;
                int resultHeight = height - (topSpace + bottomSpace);

                // Margins adding up to 100 percent or more would leave nothing, so the size is
                // clamped to 1.
                if(resultWidth <= 0) resultWidth = 1;
                if(resultHeight <= 0) resultHeight = 1;

                Bitmap bitmap = obtainBitmap(pool, resultWidth, resultHeight, config);

                if (bitmap != null) {
                    new Canvas(bitmap).drawBitmap(source, -leftSpace, -topSpace, null);
                    result = bitmap;
                }

                // If no bitmap could be obtained, the uncropped source is kept, and width and
                // height are read from whichever bitmap is kept.
                if(result == null){
                    result = source;
                }
                width = result.getWidth();
                height = result.getHeight();
            }

            // Without margins, the source is copied into a new bitmap of the same size when one
            // can be obtained, so the later steps work on that copy.
            if(result == null){
                boolean failedCrop = false;
                try {
                    //빈 Bitmap을 원본 크기로 생성
                    Bitmap bitmap = obtainBitmap(pool, source.getWidth(), source.getHeight(), config);
                    if(bitmap != null) {
                        new Canvas(bitmap).drawBitmap(source, 0, 0, null);
                        result = bitmap;
                    }
                    else {
                        result = source;
                    }
                }
                catch (Exception | OutOfMemoryError e){
                    result = source;
                    failedCrop = true;
                }
                // After an exception or OutOfMemoryError the copy is retried at half width and
                // half height; if that returns no bitmap, the source stays in use.
                if (failedCrop) { //실패한 경우 절반 크기로 다시 생성
                    Bitmap bitmap = obtainBitmap(pool, result.getWidth()/2, result.getHeight()/2, config);
                    if (bitmap != null) {
                        new Canvas(bitmap).drawBitmap(result, 0, 0, null);
                        result = bitmap;
                    }
                }
            }


            // Auto crop replaces the working bitmap. Both the current and the initial sizes are
            // reset from it, so the even-rounding and halving checks compare against the cropped
            // size.
            if(autoCrop != QualityLevel.NONE) { //자동여백 지정이 될 경우
                AutoCropper cropper = new AutoCropper(autoCrop, cropParams);
                result = cropper.autoCrop(context, pool, result);
                CropTransform.cutApplied = cropper.cropped;

                width = result.getWidth(); //잘라낸 가로, 세로 길이를 가져오기 위함.
                height = result.getHeight();
                initialWidth = result.getWidth();
                initialHeight = result.getHeight();
                if (width <= 0) width = 1;
                if (height <= 0) height = 1;
                if (initialWidth <= 0) initialWidth = 1;
                if (initialHeight <= 0) initialHeight = 1;
            }
            BitmapConfigHelper configHelper = new BitmapConfigHelper();
            // The maximum width and height come from the helper's current configuration.
            int targetWidth = configHelper.getMaxWidth();
            int targetHeight = configHelper.getMaxHeight();


            // Example: 1001 x 777 becomes 1000 x 776, and createBitmap keeps the top-left part of
            // that size.
            if(alignEven) { //짝수 내림 적용사항일 경우
                width = (width / 2) * 2;
                height = (height / 2) * 2;
                if(width != initialWidth || height != initialHeight) {
                    Bitmap bitmap = Bitmap.createBitmap(result, 0, 0, width, height);
                    if (bitmap != null) {
                        result = bitmap;
                    }
                }
            }

            // The loop halves both sides together until at least one falls below its limit, which
            // keeps the aspect ratio. For example, with both limits at 4096, a 10000 x 9000 image
            // goes to 5000 x 4500 and then to 2500 x 2250. Exceptions and OutOfMemoryError in this
            // step are ignored.
            if(width >= targetWidth && height >= targetHeight) {
                try {
                    while ((width >= targetWidth && height >= targetHeight)) { //목표 크기보다 작아질 때까지 가로, 세로를 반으로 줄인다.
                        width /= 2;
                        height /= 2;
                    }

                    if (width != initialWidth || height != initialHeight) {
                        Bitmap bitmap = ThumbnailUtil.resizeBitmapInto(context, pool, result, width, height, false);
                        if (bitmap != null) {
                            result = bitmap;
                        }
                        width = result.getWidth();
                        height = result.getHeight();
                    }
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                }
            }

            float imageWidth = width;
            float imageHeight = height;
            float maxWidth = screenWidth;
            float maxHeight = screenHeight; //세로값
            // percent is the height as a whole percent of the width, truncated: 1000 x 3000 gives
            // 300.
            int percent = (int) (imageHeight * 100 / imageWidth);
            // Because percent is an int, the wide test only holds for percent 0 or 1; a 6000 x 100
            // image gives 1. The tall test needs a height at least 60 times the width.
            if(width * height * 4 > 58720256 || configHelper.getCacheConfig() != CacheConfig.VERY_LOW){ //이미지가 크거나 메모리 설정이 VERY_LOW가 아닐 경우 잘라내기 여부를 정한다.
                if(percent >= 6000){ //세로가 매우 긴 이미지일 경우
                    imgCut = true;
                } else if (percent < 1.8f) { //가로가 매우 긴 이미지일 경우
                    imgCut = true;
                }
            }

            PageMode cropType = initialCropType;
            // AUTO is replaced by the chosen concrete mode. Each bitmap starts from the mode given
            // at construction, so every bitmap makes its own choice.
            if(cropType == PageMode.AUTO) { //자동 모드일 경우 화면과 이미지 비율에 따라 모드를 정한다.
                cropType = PageMode.NONE;
                // When the screen check stays within its limit, an extreme image ratio picks
                // SPLIT, or SPLIT_SCROLL when the app setting asks for it. A height of at least
                // 2.5 times the width then overrides either with FIT_WIDTH. Only SPLIT, FIT_WIDTH
                // and FIT_HEIGHT are cut further below, so SPLIT_SCROLL leaves the bitmap whole
                // here.
                if (ThumbnailUtil.isRatioBeyondLimit(maxWidth, maxHeight) == false) {
                    if(ThumbnailUtil.isExtremeRatio(imageWidth, imageHeight)){ //긴이미지
                        cropType = PageMode.SPLIT;
                        if(MyApp.settings.isSplitScroll()) {
                            cropType = PageMode.SPLIT_SCROLL;
                        }
                    }

                    if(percent >= 250){ //세로가 가로의 2.5배 이상일 경우
                        cropType = PageMode.FIT_WIDTH;
                    }
                }
                else if(ThumbnailUtil.isRatioBeyondLimit(maxWidth, maxHeight) &&
                        percent >= 250){ //세로가 가로의 2.5배 이상일 경우
                    cropType = PageMode.FIT_WIDTH;
                }
            }
            else if(cropType == PageMode.AUTO_ROTATE_LEFT){ // 보던 모드가 줄맞춤 보기(좌측회전) 모드일 경우 이미지에 따라 자동 해제된다.
                cropType = PageMode.NONE;

                // The rotate mode is kept in two cases: the reversed screen check passes and the
                // image ratio is extreme, or the normal screen check passes and the reversed image
                // check does. Otherwise it drops to NONE.
                if (ThumbnailUtil.isRatioBeyondLimitReversed(maxWidth, maxHeight)) {
                    if (ThumbnailUtil.isExtremeRatio(imageWidth, imageHeight)) {
                        cropType = PageMode.AUTO_ROTATE_LEFT;
                    }
                }
                else if (ThumbnailUtil.isRatioBeyondLimit(maxWidth, maxHeight)) {
                    if (ThumbnailUtil.isExtremeRatioReversed(imageWidth, imageHeight)) {
                        cropType = PageMode.AUTO_ROTATE_LEFT;
                    }
                }
            }
            else if(cropType == PageMode.AUTO_ROTATE_RIGHT){ // 보던 모드가 줄맞춤 보기(우측회전) 모드일 경우 이미지에 따라 자동 해제된다.
                cropType = PageMode.NONE;
                // Same test as for left rotation, keeping AUTO_ROTATE_RIGHT instead.
                if (ThumbnailUtil.isRatioBeyondLimitReversed(maxWidth, maxHeight)) {
                    if (ThumbnailUtil.isExtremeRatio(imageWidth, imageHeight)) {
                        cropType = PageMode.AUTO_ROTATE_RIGHT;
                    }
                }
                else if (ThumbnailUtil.isRatioBeyondLimit(maxWidth, maxHeight)) {
                    if (ThumbnailUtil.isExtremeRatioReversed(imageWidth, imageHeight)) {
                        cropType = PageMode.AUTO_ROTATE_RIGHT;
                    }
                }
            }

            // Publishing the resolved mode lets callers read it through getCropType after this
            // bitmap.
            CropTransform.cropType = cropType;
            int rotate = 0;
            if(cropType == PageMode.AUTO_ROTATE_LEFT){ //줄맞춤보기일 경우 좌측90도 또는 우측90도 회전 값 지정
                rotate = -90;
            }
            else if (cropType == PageMode.AUTO_ROTATE_RIGHT) {
                rotate = 90;
            }

            if(rotate != 0) { //좌측회전 또는 우측 회전 일경우
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // createBitmap with the matrix returns a new rotated bitmap; an OutOfMemoryError
                // here is not caught by this method.
                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                width = result.getWidth(); //회전이 된 경우 원래 가로, 세로 길이가 반대가 된다. 그값을 적용하기 위함.
                height = result.getHeight();
            }

            float outWidth = width;
            float outHeight = height;

            float x = 0, y = 0;


            // The stage is reset to one page before a mode can raise it.
            CropTransform.setStage(1);

            if (cropType == PageMode.SPLIT) { //한쪽 페이지씩 나누어 보여준다.
                CropTransform.setStage(2);
                // Example: with width 2000 and marginCenter 60, the first half is 1200 wide at x 0
                // and the second half is 800 wide at x 1200. With imgRight set, page 0 shows the
                // second half and page 1 the first.
                int page = this.page;
                if(page > 1){
                    page = 1; //마지막 페이지보다 길 경우 대비.
                }
                if(imgRight){
                    page = page == 0 ? 1 : 0;
                }

                float cropPer = marginCenter; //나누는 위치: 가로 길이의 퍼센트
                float width = (cropPer * this.width / 100); //첫 페이지의 가로 길이
                x = page * width;
                if(page >= 1){//오른쪽(2번째) 페이지를 보여준다면 가로길이는 width에서 잘려진 width만큼 감소하여야 한다.
                    width = this.width - x;
                }
                outWidth = width;
                if(outWidth <= 0) outWidth = 1; //나누는 위치를 최대로 줄 경우 0이 되버려 범위값을 넘겨 에러가 발생
            }
            else if(cropType == PageMode.FIT_WIDTH){
                // Example: a 40000 high image on a 2000 high screen uses 16000 high slices that
                // overlap by 400, so each page moves 15600. 40000 / 15600 gives 2 with 8800 left
                // over, which is more than the overlap, so the stage becomes 3. Page 2 would start
                // at 31200 but is pulled back to 24000 so the slice ends at the bottom.
                if (imgCut) { //잘려진 이미지일 경우
                    int maxCropHeight = 16000; // 잘라낼 최대 길이

                    int cropHeight = maxCropHeight < this.height ? maxCropHeight : this.height; //잘려진 이미지 높이

                    int easeCropHeight = screenHeight / 5; // 잘려진 페이지와 잘려진 페이지 사이에 겹치는 길이
                    int stepHeight = cropHeight - easeCropHeight; // 페이지마다 이동하는 길이
                    // The step is raised to the overlap when cropHeight is less than twice the
                    // overlap, which only happens for short images.
                    if (stepHeight < easeCropHeight) {
                        stepHeight = easeCropHeight;
                    }

                    int pageCount = this.height / stepHeight; // 남은 길이가 겹치는 길이보다 길면 1페이지를 추가한다.
                    if((this.height - (pageCount * stepHeight))> easeCropHeight){
                        pageCount++;
                    }
                    CropTransform.setStage(pageCount);

                    outHeight = cropHeight;

                    y = page * stepHeight;
                    if(y < 0){
                        y = 0;
                    }
                    if (cropHeight + y > this.height) {
                        y = this.height - cropHeight;
                    }
                    if(y < 0){
                        y = 0;
                    }
                }
            }
            else if(cropType == PageMode.FIT_HEIGHT){
                // Same slicing as FIT_WIDTH, applied along the width, with the overlap taken from
                // the screen width.
                if(imgCut){ //잘려진 이미지일 경우
                    int maxCropWidth = 16000; // 잘라낼 최대 길이

                    int cropWidth = maxCropWidth < this.width ? maxCropWidth : this.width; //잘려진 이미지 폭

                    int easeCropWidth = screenWidth / 5; // 잘려진 페이지와 잘려진 페이지 사이에 겹치는 길이
                    int stepWidth = cropWidth - easeCropWidth; // 페이지마다 이동하는 길이
                    if (stepWidth < easeCropWidth) {
                        stepWidth = easeCropWidth;
                    }

                    int pageCount = this.width / stepWidth; // 남은 길이가 겹치는 길이보다 길면 1페이지를 추가한다.
                    if((this.width - (pageCount * stepWidth))> easeCropWidth){
                        pageCount++;
                    }
                    CropTransform.setStage(pageCount);

                    outWidth = cropWidth;

                    x = page * stepWidth;
                    if(x < 0){
                        x = 0;
                    }
                    if(cropWidth + x > this.width){
                        x = this.width - cropWidth;
                    }
                    if(x < 0){
                        x = 0;
                    }
                }
            }

            // Fractional offsets and sizes are truncated to whole pixels.
            int left = (int) x, top = (int) y;
            int newWidth = (int) outWidth, newHeight = (int) outHeight;

            // When nothing is cut away, the working bitmap is returned without another copy.
            if (left == 0 && top == 0 && newWidth == width && newHeight == height) {
                return result;
            }

            Bitmap bitmap = obtainBitmap(pool, newWidth, newHeight, config);

            // If no target bitmap can be obtained, the source is returned and all earlier steps
            // are dropped.
            if(bitmap == null){
                return source;
            }

            // Drawing at the negative offset puts the chosen area at the origin, and the target
            // size clips off the rest.
            x = -left;
            y = -top;

            new Canvas(bitmap).drawBitmap(result, x, y, null);

            result = bitmap;

            // Only a SPLIT half gets a second auto crop, so each half is trimmed on its own; other
            // modes return here.
            if(cropType != PageMode.SPLIT){ //강제로 나눠보는 이미지가 아닌 일반 일 경우
                return result;
            }

            if(autoCrop == QualityLevel.NONE){ //자동여백제거 No 일경우 처리하지 않고 리턴한다.
                return result;
            }

            // If the second auto crop throws, the uncropped half is returned and cutApplied keeps
            // its value from the first pass.
            try {
                AutoCropper cropper = new AutoCropper(autoCrop, cropParams);

                bitmap = cropper.autoCrop(context, pool, result);

                CropTransform.cutApplied = cropper.cropped;
                return bitmap;
            }
            catch (Exception e){
                return result;
            }
        }

        catch (Exception ignored){
        }

        // Reached only when an Exception escaped the steps above.
        return source;
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof CropTransform) {
            CropTransform other = (CropTransform) o;
            // Besides the construction settings, this compares width, height and imgCut as the
            // last cropBitmap run left them.
            return other.width == width
                    && other.height == height
                    && other.initialCropType == initialCropType
                    && other.imgRight == imgRight
                    && other.imgCut == imgCut
                    && other.page == page
                    && other.margin.left == margin.left
                    && other.margin.right == margin.right
                    && other.marginCenter == marginCenter
                    && other.cutSpace == cutSpace
                    && other.autoCrop == autoCrop
                    ;
        }
        return false;
    }

    /**
     * Takes a bitmap from the Glide pool only when auto crop is off and a pool was passed;
     * otherwise it creates a new bitmap.
     */
    public Bitmap obtainBitmap(BitmapPool pool, int width, int height, Bitmap.Config config){
        final Bitmap result;
        //자동 여백 제거 옵션이 없을 경우에만 pool을 이용한다.
        if(autoCrop == QualityLevel.NONE && pool != null) {
            result = pool.get(width, height, config);
        }
        else{
            result = Bitmap.createBitmap(width, height, config);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the current width and height and the static last-resolved mode, so the hash can
        // change after cropBitmap runs.
        int result = 1060279016;
        result = result
                + width * 100000
                + height * 1000
                + cropType.ordinal() * 10
                + cutSpace
                ;
        return result;
    }

    /**
     * Values of zero or below make the next cropBitmap call look up the screen size.
     */
    public void setScreenSize(int screenWidth, int screenHeight){
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    @Override
    public String toString() {
        // Prints the static last-resolved mode, not initialCropType.
        return "EzGlideFilterCrop(width=" + width + ", height=" + height + ", cropType=" + cropType + ", imgRight=" + imgRight + ", imgCut=" + imgCut + ", cutSpace=" + cutSpace + ", page=" + page + ", marginLeft=" + margin.left + ", marginRight=" + margin.right + ", marginCenter=" + marginCenter + ", autoCrop=" + autoCrop + ")";
    }

    /** Whether the last processed page had its margins cut automatically. */
    public static boolean getCropSetting() {
        return cutApplied;
    }
}
