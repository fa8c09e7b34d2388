package app.host.module.controlplane

/** A local host has no cloud control plane: connections are managed on the host itself. */
class LocalDevControlPlaneClient
