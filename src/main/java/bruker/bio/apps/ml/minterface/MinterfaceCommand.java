/*
 * Contract for each command: it turns a request DTO into a reply DTO.
 */
package bruker.bio.apps.ml.minterface;

import bruker.bio.apps.ml.minterface.dto.InterfaceDTO;

public interface MinterfaceCommand {
    public InterfaceDTO runCommand(InterfaceDTO inputData);
}
