package app.iridium.model;

/**
 * Empty interface that declares no methods to implement.
 */
public interface PingDataSource {

}
