package org.galdevo.exportclient;

import java.util.Properties;

import org.galdevo.export.AdvertisedDataSource;

/**
 * The plug-in that delivers a target's rows to an external system. It is created by class name
 * with its no-argument constructor, configured with the connector's properties, and builds one
 * decoder per stream partition.
 */
public abstract class ExportClientBase {
    private String m_targetName;

    public abstract void configure(Properties config) throws Exception;

    public abstract ExportDecoderBase constructExportDecoder(AdvertisedDataSource source);

    public void setTargetName(String targetName) {
        m_targetName = targetName;
    }

    public String getTargetName() {
        return m_targetName;
    }

    /**
     * True when every replica exports its copy of a partition; false when only the partition
     * leader does.
     */
    public boolean isRunEverywhere() {
        return false;
    }

    public void shutdown() {
    }
}
