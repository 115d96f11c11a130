/*
 * Reports the platform target through getCurrentTarget, which always returns the fixed string
 * "forge".
 */
package architectury_inject_downloadbypass_common_154f852d504d46208f7d4f2abbf75683_072e05fab407c92ce7e02fe8e85d25c4742ec94c2c8b4acbc5158a127f4051bedownloadbypasscommon12SNAPSHOTdevjar;

public final class PlatformMethods {
public static String getCurrentTarget() {
return "forge";
}
}
