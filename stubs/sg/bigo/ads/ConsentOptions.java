// Stand-in for the Bigo ad service SDK: the consent kinds a user can give.
package sg.bigo.ads;

public enum ConsentOptions { GDPR, CCPA }
