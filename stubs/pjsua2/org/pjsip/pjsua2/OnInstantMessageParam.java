// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    private final String fromUri, toUri, contactUri, contentType, msgBody;
    public OnInstantMessageParam(String fromUri, String toUri, String contactUri, String contentType, String msgBody) {
        this.fromUri = fromUri; this.toUri = toUri; this.contactUri = contactUri; this.contentType = contentType; this.msgBody = msgBody;
    }
    public String getFromUri() { return fromUri; }
    public String getToUri() { return toUri; }
    public String getContactUri() { return contactUri; }
    public String getContentType() { return contentType; }
    public String getMsgBody() { return msgBody; }
}
