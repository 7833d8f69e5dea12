package com.selnolia.reference.apps.configurator.controller;

import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.configuredItem.IBomComparator;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.main.ConfigState;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helps ConfiguratorController upgrade a saved configuration to the current version of its
 * model.
 */
public class UpgradeUtilities {

    private static final Logger log = LogManager.getLogger(UpgradeUtilities.class);

    /**
     * Session attribute holding the configuration being upgraded, as XML.
     */
    public static final String UPGRADE_DATA = ConfiguratorController.class.getName() + ".upgradeData";

    private UpgradeUtilities() {
    }

    /**
     * When upgrading, keeps the punched in configuration in the session for the upgrade page.
     * @return the XML to configure from instead, or null to use the punched in one
     */
    public static String processUpgradeItem(SelnoliaRequest request, ILineItemContainer container, boolean upgrade,
                                            IConfigurator configurator) throws ICCException {
        if (!upgrade || container == null) {
            return null;
        }
        IConfiguredItem parser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
        SelnoliaAppEnv.getCurrentSession().setAttribute(UPGRADE_DATA, parser.toXML(container, "UTF-8"));
        return null;
    }

    /**
     * The differences (IBomDifference) from the old configuration to the new one.
     */
    public static ArrayList diffItems(ConfigState state, IModelBean model, ILineItemContainer oldConfig,
                                      ILineItemContainer newConfig) throws ICCException {
        IConfiguredItem parser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
        IBomComparator comparator = parser.buildComparison(oldConfig, newConfig);
        return new ArrayList(comparator.compare());
    }

    /**
     * The new configuration, as XML, keeping the commerce item keys and price locks of the lines
     * it shares with the old one.
     */
    public static String buildUpgradeConfig(ArrayList differences, ILineItemContainer oldConfig, ILineItemContainer newConfig)
        throws ICCException {
        Map oldLines = oldConfig.getLineItemMap();
        ArrayList lines = newConfig.getAllLineItems();
        for (int i = 0; oldLines != null && i < lines.size(); i++) {
            ILineItem line = (ILineItem) lines.get(i);
            ILineItem old = (ILineItem) oldLines.get(line.getFullName());
            if (old != null) {
                line.setCommerceItemKey(old.getCommerceItemKey());
                line.setPriceLockedFlag(old.getPriceLockedFlag());
            }
        }
        IConfiguredItem parser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
        log.debug("Upgrade changes " + (differences == null ? 0 : differences.size()) + " attributes");
        return parser.toXML(newConfig, "UTF-8");
    }
}
