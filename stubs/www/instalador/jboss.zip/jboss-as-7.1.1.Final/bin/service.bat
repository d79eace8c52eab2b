rem Stand-in data: standalone Windows service
