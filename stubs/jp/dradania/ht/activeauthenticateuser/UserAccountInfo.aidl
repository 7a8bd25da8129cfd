// Stand-in: declares the app's own UserAccountInfo as a parcelable for the service's binder
// interface, which comes with the authentication service app and is not in this project.
package jp.dradania.ht.activeauthenticateuser;

parcelable UserAccountInfo;
