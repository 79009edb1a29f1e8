package pl.renririo.cyvarix.modules.offices.rest;

import pl.cyvarix.common.rest.CyvarixBaseSpiceService;

/**
 * RoboSpice service of the offices screens (rating requests); Gson JSON cache and the app's
 * RestTemplate.
 */
public class OfficesSpiceService extends CyvarixBaseSpiceService {
}
