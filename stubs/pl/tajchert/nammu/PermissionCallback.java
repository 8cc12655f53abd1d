// Stand-in for Nammu's PermissionCallback (the real library is not served from Maven Central):
// result of Nammu.askForPermission.
package pl.tajchert.nammu;

public interface PermissionCallback {

    void permissionGranted();

    void permissionRefused();
}
