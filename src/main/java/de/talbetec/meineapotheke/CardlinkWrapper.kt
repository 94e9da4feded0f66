package de.talbetec.meineapotheke

import de.prinotor.cardlink.api.SdkEnvironment
import de.renlevo.cardlinkAndroidFramework.RenleVoSdkProvider

class CardlinkWrapper (
    private val iEnvironment : Int
    ) {

        var clm: CardlinkManager? = null
            private set

    /**
     * Any iEnvironment other than 0 or 1 skips SDK init, but the manager is still created and
     * fetches states.
     */
    init {


        // Tell the SDK which CardLink environment to use: 0 = PRODUCTION, 1 = INTEGRATION.
        if(iEnvironment==0){
            RenleVoSdkProvider.init(SdkEnvironment.PRODUCTION, null)
        }
        else if(iEnvironment==1){
            RenleVoSdkProvider.init(SdkEnvironment.INTEGRATION, null)

        }
        //Create CardlinkManager
        clm = CardlinkManager()


        // Fetch the SDK states
        clm!!.fetchSdkStates()

    }

}
