package pl.renririo.cyvarix.modules.offices.rest;

import pl.cyvarix.common.rest.CyvarixBaseSpiceService;

/**
 * RoboSpice service of the offices screens (rating requests), set up as the app's common one.
 */
public class OfficesSpiceService extends CyvarixBaseSpiceService {
}
