package kd.bos.form.events;

/** Stand-in of the Cosmic platform: hears hyperlink clicks in a grid. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
