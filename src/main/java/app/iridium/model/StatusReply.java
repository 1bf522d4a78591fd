package app.iridium.model;

/**
 * Empty marker interface that declares nothing to implement.
 */
public interface StatusReply {

}
