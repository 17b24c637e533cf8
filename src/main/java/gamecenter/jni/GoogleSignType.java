/*
 * Codes for the type field of Google sign-in replies sent to native.
 */
package gamecenter.jni;

interface GoogleSignType {

    int SignIn		    =   1;
    int SignOut	        =   2;
    int SignInCancel    =   3;
    int SignInCheck     =   4;
    int RevokeAccess    =   5;

}
