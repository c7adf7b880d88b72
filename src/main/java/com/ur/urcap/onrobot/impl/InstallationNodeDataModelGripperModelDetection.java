/*
 * Works out which gripper model an existing installation data model was saved for, and keeps it
 * for getInstallationNodeModelId. identifyModelId checks the explicit model id key first, then the
 * legacy RG2 and RG6 enable keys. The result stays UNKNOWN when none fits.
 */
package com.ur.urcap.onrobot.impl;

import com.valrovio.model.ModelId;
import com.ur.urcap.onrobot.impl.datamodel.IDataModelProxy;

public class InstallationNodeDataModelGripperModelDetection
{
    /**
     * Not reset by identifyModelId, so a later call that finds nothing keeps the earlier result.
     */
    private ModelId installationNodeDataModelId = ModelId.UNKNOWN;

    public static final String UR_DATA_MODEL_KEY_INST_NODE_RG_MODEL_ID="installationNode.dataModel.model.id";
    public static final String UR_DATA_MODEL_KEY_INST_NODE_DATA_MODEL_VERSION= "installationNode.dataModel.version";
    public static final String UR_DATA_MODEL_INST_NODE_DATA_MODEL_VERSION="1.0";

    public static final String UR_DATA_MODEL_LEGACY_KEY_RG2_ENABLE="rg2Settings.isEnableRG2()";
    public static final String UR_DATA_MODEL_LEGACY_KEY_RG6_ENABLE="rgSettings.isEnableRG()";

    public void identifyModelId(IDataModelProxy model)
    {
        // Default passed to get; getting it back even though isSet was true is only logged.
        String UNKNOWN="<unknown>";

        if (model.isSet(UR_DATA_MODEL_KEY_INST_NODE_RG_MODEL_ID))
        {
            String modelIdString = model.get(UR_DATA_MODEL_KEY_INST_NODE_RG_MODEL_ID, UNKNOWN);
            // Once the explicit key is set, the legacy keys are never consulted. "RG6" gives RG6,
            // while a name that is not a ModelId constant is logged and the id stays as it was.
            if (!modelIdString.equals(UNKNOWN)) {
                try {
                    ModelId mId = ModelId.valueOf(modelIdString);
                    installationNodeDataModelId = mId;
                    System.out.println("Detected data model "+mId.name()+" from data model key "+UR_DATA_MODEL_KEY_INST_NODE_RG_MODEL_ID);
                    return;
                } catch (IllegalArgumentException e) {
                    System.out.println("Illegal value found in data model: "+modelIdString+" for key "+UR_DATA_MODEL_KEY_INST_NODE_RG_MODEL_ID);
                }
            }
            else
            {
                //Should never get here
                System.out.println("The UR data model unexpectedly returned the default value for key="+UR_DATA_MODEL_KEY_INST_NODE_RG_MODEL_ID);
            }
        }
        else if (model.isSet(UR_DATA_MODEL_LEGACY_KEY_RG2_ENABLE)) {
            // The RG2 enable key wins when both legacy keys are present.
            System.out.println("Detected RG2 model from key "+UR_DATA_MODEL_LEGACY_KEY_RG2_ENABLE+" existing in data model");
            installationNodeDataModelId=ModelId.RG2;
        }
        else if (model.isSet(UR_DATA_MODEL_LEGACY_KEY_RG6_ENABLE)) {
            System.out.println("Detected RG6 model from key "+UR_DATA_MODEL_LEGACY_KEY_RG6_ENABLE+" existing in data model");
            installationNodeDataModelId=ModelId.RG6;
        }
        else
        {
            System.out.println("Failed to detect installation node data model id");
        }

        if (installationNodeDataModelId==ModelId.UNKNOWN)
        {
            System.out.println("Not found: installation node data model id");
        }
    }

    public ModelId getInstallationNodeModelId()
    {
        return installationNodeDataModelId;
    }


}
