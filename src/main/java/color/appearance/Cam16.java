/*
 * Models a colour's appearance as nine CAM16-style values and converts between them and packed
 * ARGB ints. fromArgb runs computeAppearance, which turns the colour's XYZ into cone responses,
 * adapts and compresses them under a ViewingConditions, and derives hue, lightness, brightness,
 * the other magnitudes and J*, a*, b*. toArgb runs that chain backwards from hue, brightness and
 * lightness. solveArgb looks for an ARGB with a given hue and brightness and a target tone (an L*
 * value). It searches brightness downward from the request and, for each value, binary-searches
 * lightness in solveLightness. When nothing fits, or the inputs are out of range, it returns
 * ColorMath.grayFromLightness(tone).
 */
package color.appearance;

public class Cam16 {
    /**
     * All nine values are fixed at construction; jStar, aStar and bStar are the coordinates
     * distance() compares.
     */
    private final float aStar;
    private final float bStar;
    private final float brightness;
    private final float chroma;
    private final float colorfulness;
    private final float hue;
    private final float jStar;
    private final float lightness;
    private final float saturation;

    /**
     * Arguments run hue, brightness, lightness, chroma, colorfulness, saturation, jStar, aStar,
     * bStar; fromArgb and fromAppearance both pass them in this order.
     */
    Cam16(float hue, float brightness, float lightness, float chroma, float colorfulness, float saturation, float jStar, float aStar, float bStar) {
        this.hue = hue;
        this.brightness = brightness;
        this.lightness = lightness;
        this.chroma = chroma;
        this.colorfulness = colorfulness;
        this.saturation = saturation;
        this.jStar = jStar;
        this.aStar = aStar;
        this.bStar = bStar;
    }

    // Binary search over lightness for a color whose L* (from its Y) matches the requested tone
    private static Cam16 solveLightness(float hue, float brightness, float tone) {
        // The interval starts at 0 to 100 and halves each pass until it is 0.01 wide or less,
        // which takes 14 passes unless the exact-match return fires first.
        float high = 100.0f;
        // These record only the last accepted candidate. From their 1000 starting values, the
        // early return needs both to be exactly zero.
        float bestDelta = 1000.0f;
        float low = 0.0f;
        Cam16 cam16 = null;
        float bestDistance = 1000.0f;
        while (Math.abs(low - high) > 0.01f) {
            float mid = (high - low) / 2.0f + low;
            int argb = fromLightnessHue(mid, brightness, hue).toDefaultArgb();
            float argbY = ColorMath.yFromArgb(argb) / 100.0f;
            // The tone is a lightness, so Y is turned into L* before the two are compared.
            float argbTone = argbY > 216.0f / 24389.0f ? 116.0f * (float) Math.cbrt(argbY) - 16.0f : 24389.0f / 27.0f * argbY;
            // Example: yFromArgb giving 18 makes argbY 0.18, above the 216/24389 (about 0.0089)
            // cutoff, so argbTone = 116·cbrt(0.18) − 16 ≈ 49.5; a target tone of 49.6 then passes
            // the 0.2 test.
            float delta = Math.abs(tone - argbTone);
            if (delta < 0.2f) {
                Cam16 candidate = fromArgb(argb);
                // Lightness and brightness are reused, so J* and M* match and the distance
                // measures only how far the rendered hue drifted from the request. Distance 1.0
                // means a raw J*a*b* gap of about 0.58. Each accepted candidate replaces the
                // previous one.
                float distance = candidate.distance(fromLightnessHue(candidate.getLightness(), candidate.getBrightness(), hue));
                if (distance <= 1.0f) {
                    cam16 = candidate;
                    bestDelta = delta;
                    bestDistance = distance;
                }
            }
            if (bestDelta == 0.0f && bestDistance == 0.0f) {
                return cam16;
            }
            // Rendered L* is below the target, so search higher lightness.
            if (argbTone < tone) {
                low = mid;
                continue;
            }
            high = mid;
        }
        return cam16;
    }

    /**
     * Uses the default viewing conditions. hueAndBrightness first receives XYZ from argbToXyz and
     * is then overwritten with hue and brightness.
     */
    static Cam16 fromArgb(int argb) {
        float[] appearance = new float[7];
        float[] hueAndBrightness = new float[3];
        computeAppearance(argb, ViewingConditions.DEFAULT, appearance, hueAndBrightness);
        return new Cam16(hueAndBrightness[0], hueAndBrightness[1], appearance[0], appearance[1], appearance[2], appearance[3], appearance[4], appearance[5], appearance[6]);
    }

    /**
     * hueAndBrightness needs at least 3 slots and serves as scratch for X, Y, Z before receiving
     * hue in [0] and brightness in [1], with [2] left holding Z. appearance needs 7 slots or may
     * be null, in which case only hue and brightness are produced.
     */
    static void computeAppearance(int argb, ViewingConditions viewingConditions, float[] appearance, float[] hueAndBrightness) {
        ColorMath.argbToXyz(argb, hueAndBrightness);
        float[][] matrix = ColorMath.CONE_MATRIX;
        float x = hueAndBrightness[0];
        float y = hueAndBrightness[1];
        float z = hueAndBrightness[2];
        float[] row0 = matrix[0];
        float rC = row0[0] * x + row0[1] * y + row0[2] * z;
        float[] row1 = matrix[1];
        float gC = row1[0] * x + row1[1] * y + row1[2] * z;
        float[] row2 = matrix[2];
        float bC = x * row2[0] + y * row2[1] + z * row2[2];
        // Each cone response is scaled by its own whitePoint() factor before compression.
        float rD = viewingConditions.whitePoint()[0] * rC;
        float gD = viewingConditions.whitePoint()[1] * gC;
        float bD = viewingConditions.whitePoint()[2] * bC;
        // Math.abs gives pow a non-negative base and signum restores the sign below. 400·x/(x +
        // 27.13) keeps each response under 400 in magnitude.
        float rAF = (float) Math.pow(viewingConditions.fl() * Math.abs(rD) / 100.0, 0.42);
        float gAF = (float) Math.pow(viewingConditions.fl() * Math.abs(gD) / 100.0, 0.42);
        float bAF = (float) Math.pow(viewingConditions.fl() * Math.abs(bD) / 100.0, 0.42);
        float rA = Math.signum(rD) * 400.0f * rAF / (rAF + 27.13f);
        float gA = Math.signum(gD) * 400.0f * gAF / (gAF + 27.13f);
        float bA = Math.signum(bD) * 400.0f * bAF / (bAF + 27.13f);
        double bADouble = bA;
        float a = (float) (rA * 11.0 + gA * -12.0 + bADouble) / 11.0f;
        float b = (float) (rA + gA - bADouble * 2.0) / 9.0f;
        float gA20 = gA * 20.0f;
        float achromatic = (rA * 40.0f + gA20 + bA) / 20.0f;
        float u = (rA * 20.0f + gA20 + 21.0f * bA) / 20.0f;
        // atan2 yields −180 to 180 degrees, so negatives are lifted into 0 to 360: a = 0, b = −1
        // gives −90, stored as 270.
        float hue = (float) Math.atan2(b, a) * 180.0f / 3.1415927f;
        if (hue < 0.0f) {
            hue += 360.0f;
        } else if (hue >= 360.0f) {
            hue -= 360.0f;
        }
        float hueRadians = 3.1415927f * hue / 180.0f;
        // Lightness is 100 × (achromatic·nbb/aw)^(surround·z), so an achromatic response equal to
        // aw/nbb gives exactly 100.
        float lightness = (float) Math.pow(achromatic * viewingConditions.nbb() / viewingConditions.aw(), viewingConditions.surround() * viewingConditions.z()) * 100.0f;
        float chroma = 4.0f / viewingConditions.surround() * (float) Math.sqrt(lightness / 100.0f) * (viewingConditions.aw() + 4.0f) * viewingConditions.flRoot();
        // Hues below 20.14 are shifted up by 360 before the cosine term is taken.
        float t = (float) (Math.cos((hue < 20.14 ? 360.0f + hue : hue) * 3.141592653589793 / 180.0 + 2.0) + 3.8)
                * 0.25f * 3846.1538f * viewingConditions.nc() * viewingConditions.ncb() * (float) Math.sqrt(a * a + b * b) / (u + 0.305f);
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.background()), 0.73) * (float) Math.pow(t, 0.9);
        // brightness is alpha scaled by sqrt(lightness/100); toArgb divides that factor back out
        // to recover alpha.
        float brightness = (float) Math.sqrt(lightness / 100.0) * alpha;
        float colorfulness = viewingConditions.flRoot() * brightness;
        float saturation = (float) Math.sqrt(alpha * viewingConditions.surround() / (viewingConditions.aw() + 4.0f)) * 50.0f;
        // For lightness 50, jStar = 85 / 1.35 ≈ 62.96.
        float jStar = 1.7f * lightness / (0.007f * lightness + 1.0f);
        // 43.85965 ≈ 1/0.0228, so mStar = ln(1 + 0.0228·colorfulness)/0.0228, and colorfulness 0
        // gives 0.
        float mStar = (float) Math.log(0.0228f * colorfulness + 1.0f) * 43.85965f;
        double hueRadiansDouble = hueRadians;
        float aStar = (float) Math.cos(hueRadiansDouble) * mStar;
        float bStar = mStar * (float) Math.sin(hueRadiansDouble);
        hueAndBrightness[0] = hue;
        hueAndBrightness[1] = brightness;
        if (appearance != null) {
            appearance[0] = lightness;
            appearance[1] = chroma;
            appearance[2] = colorfulness;
            appearance[3] = saturation;
            appearance[4] = jStar;
            appearance[5] = aStar;
            appearance[6] = bStar;
        }
    }

    /**
     * Always uses ViewingConditions.DEFAULT, which solveLightness relies on for both rendering and
     * its round-trip check.
     */
    private static Cam16 fromLightnessHue(float lightness, float brightness, float hue) {
        return fromAppearance(lightness, brightness, hue, ViewingConditions.DEFAULT);
    }

    /**
     * Builds a Cam16 directly from lightness, brightness and hue without going through an ARGB
     * value, using the same formulas as computeAppearance for the derived fields.
     */
    private static Cam16 fromAppearance(float lightness, float brightness, float hue, ViewingConditions viewingConditions) {
        float scale = 4.0f / viewingConditions.surround();
        double lightnessRatio = lightness / 100.0;
        float chroma = scale * (float) Math.sqrt(lightnessRatio) * (viewingConditions.aw() + 4.0f) * viewingConditions.flRoot();
        float colorfulness = viewingConditions.flRoot() * brightness;
        // brightness / sqrt(lightness/100) recovers the alpha that computeAppearance multiplied
        // in, so saturation follows the same formula there.
        float saturation = (float) Math.sqrt(brightness / (float) Math.sqrt(lightnessRatio) * viewingConditions.surround() / (viewingConditions.aw() + 4.0f)) * 50.0f;
        float mStar = (float) Math.log(colorfulness * 0.0228 + 1.0) * 43.85965f;
        double hueRadians = 3.1415927f * hue / 180.0f;
        float aStar = (float) Math.cos(hueRadians) * mStar;
        float bStar = mStar * (float) Math.sin(hueRadians);
        return new Cam16(hue, brightness, lightness, chroma, colorfulness, saturation, 1.7f * lightness / (0.007f * lightness + 1.0f), aStar, bStar);
    }

    public static int solveArgb(float hue, float brightness, float tone) {
        return solveArgbWith(hue, brightness, tone, ViewingConditions.DEFAULT);
    }

    static int solveArgbWith(float hue, float brightness, float tone, ViewingConditions viewingConditions) {
        // Brightness under 1, or a tone that rounds to 0 or less or to 100 or more, skips the
        // search: tone 99.6 rounds to 100 and goes straight to grayFromLightness.
        if (!(brightness < 1.0) && !(Math.round(tone) <= 0.0) && !(Math.round(tone) >= 100.0)) {
            // Clamps hue into 0 to 360.
            float clampedHue = hue < 0.0f ? 0.0f : Math.min(360.0f, hue);
            Cam16 best = null;
            boolean firstAttempt = true;
            float low = 0.0f;
            float current = brightness;
            // Binary search for the highest brightness that still yields a match
            while (Math.abs(low - brightness) >= 0.4f) {
                Cam16 candidate = solveLightness(clampedHue, current, tone);
                // The requested brightness is tried first and returned as soon as it fits. For
                // brightness 40, suppose 40 fails and 20 fits (low becomes 20). If 30 then fails,
                // the upper bound becomes 30 and 25 is tried next. This continues until the gap is
                // under 0.4.
                if (firstAttempt) {
                    if (candidate != null) {
                        return candidate.toArgb(viewingConditions);
                    }
                    current = (brightness - low) / 2.0f + low;
                    firstAttempt = false;
                    continue;
                }
                if (candidate == null) {
                    // The brightness parameter is reused as the upper bound, so a failed value
                    // lowers it.
                    brightness = current;
                } else {
                    low = current;
                    best = candidate;
                }
                current = (brightness - low) / 2.0f + low;
            }
            // No brightness between 0 and the request produced a match.
            if (best == null) {
                return ColorMath.grayFromLightness(tone);
            }
            return best.toArgb(viewingConditions);
        }
        return ColorMath.grayFromLightness(tone);
    }

    /**
     * Takes the Euclidean J*a*b* gap d and returns 1.41·d^0.63: d = 1 gives 1.41, and d ≈ 0.58
     * gives 1.0.
     */
    float distance(Cam16 other) {
        float jStar = getJStar() - other.getJStar();
        float aStar = getAStar() - other.getAStar();
        float bStar = getBStar() - other.getBStar();
        return (float) (Math.pow(Math.sqrt(jStar * jStar + aStar * aStar + bStar * bStar), 0.63) * 1.41);
    }

    float getAStar() {
        return this.aStar;
    }

    float getBStar() {
        return this.bStar;
    }

    float getBrightness() {
        return this.brightness;
    }

    float getHue() {
        return this.hue;
    }

    float getLightness() {
        return this.lightness;
    }

    float getJStar() {
        return this.jStar;
    }

    int toArgb(ViewingConditions viewingConditions) {
        // Recovers alpha by dividing brightness by sqrt(lightness/100), giving 0 when either is 0
        // to avoid a zero divisor. It then divides by the background factor and raises the result
        // to about 1.111 to undo the 0.9 power.
        float alpha = (float) Math.pow((getBrightness() != 0.0 && getLightness() != 0.0 ? getBrightness() / (float) Math.sqrt(getLightness() / 100.0) : 0.0f)
                / Math.pow(1.64 - Math.pow(0.29, viewingConditions.background()), 0.73), 1.1111111111111112);
        double hueRadians = getHue() * 3.1415927f / 180.0f;
        float eccentricity = (float) (Math.cos(2.0 + hueRadians) + 3.8) * 0.25f;
        // Inverts the lightness formula of computeAppearance, so lightness 100 gives exactly aw.
        float achromatic = viewingConditions.aw() * (float) Math.pow(getLightness() / 100.0, 1.0 / viewingConditions.surround() / viewingConditions.z());
        float p1 = eccentricity * 3846.1538f * viewingConditions.nc() * viewingConditions.ncb();
        float p2 = achromatic / viewingConditions.nbb();
        float hueSin = (float) Math.sin(hueRadians);
        float hueCos = (float) Math.cos(hueRadians);
        // Solves for the a, b magnitude that, at this hue, reproduces the recovered alpha and
        // achromatic value.
        float gamma = (0.305f + p2) * 23.0f * alpha / (p1 * 23.0f + 11.0f * alpha * hueCos + alpha * 108.0f * hueSin);
        float a = hueCos * gamma;
        float b = gamma * hueSin;
        float p2Scaled = p2 * 460.0f;
        // These three /1403 combinations turn the achromatic value and a, b back into the three
        // compressed responses.
        float rA = (451.0f * a + p2Scaled + 288.0f * b) / 1403.0f;
        float gA = (p2Scaled - 891.0f * a - 261.0f * b) / 1403.0f;
        float bA = (p2Scaled - a * 220.0f - b * 6300.0f) / 1403.0f;
        // max(0, …) keeps the base non-negative when a response exceeds 400 in magnitude, so pow
        // never receives a negative base.
        float rCBase = (float) Math.max(0.0, Math.abs(rA) * 27.13 / (400.0 - Math.abs(rA)));
        // 2.380952 ≈ 1/0.42 undoes the 0.42 power, and 100/fl undoes the fl/100 scaling from
        // computeAppearance.
        float rC = Math.signum(rA) * (100.0f / viewingConditions.fl()) * (float) Math.pow(rCBase, 2.380952380952381);
        float gCBase = (float) Math.max(0.0, Math.abs(gA) * 27.13 / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * (100.0f / viewingConditions.fl()) * (float) Math.pow(gCBase, 2.380952380952381);
        float bCBase = (float) Math.max(0.0, Math.abs(bA) * 27.13 / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * (100.0f / viewingConditions.fl()) * (float) Math.pow(bCBase, 2.380952380952381);
        // Dividing by whitePoint() reverses the per-channel scaling.
        float rF = rC / viewingConditions.whitePoint()[0];
        float gF = gC / viewingConditions.whitePoint()[1];
        float bF = bC / viewingConditions.whitePoint()[2];
        // The inverse of CONE_MATRIX turns the cone responses back into X, Y, Z.
        float[][] matrix = ColorMath.CONE_MATRIX_INVERSE;
        float[] row0 = matrix[0];
        float xResult = row0[0] * rF + row0[1] * gF + row0[2] * bF;
        float[] row1 = matrix[1];
        float yResult = row1[0] * rF + row1[1] * gF + row1[2] * bF;
        float[] row2 = matrix[2];
        return y.d_2.b(xResult, yResult, rF * row2[0] + gF * row2[1] + bF * row2[2]);
    }

    int toDefaultArgb() {
        return toArgb(ViewingConditions.DEFAULT);
    }
}
