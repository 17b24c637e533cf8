/*
 * Codes for the type field of Facebook replies sent to native.
 */
package gamecenter.jni;

interface FaceBookType {

    int facebookLoginType	=   1;
    int facebookLogOutType	=   2;
    int facebookLoginCancel	=   3;
    int facebookLoginCheck	=   4;
    int facebookFriends		=   5;

}
